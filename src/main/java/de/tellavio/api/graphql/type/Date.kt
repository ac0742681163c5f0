/*
 * Declares the GraphQL custom scalar Date, whose Kotlin class is kotlin.Any, not a date type.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.CustomScalarType

public class Date {
    public companion object {
        public val type: CustomScalarType = CustomScalarType(
                name = "Date",
                className = "kotlin.Any"
        )
    }
}
