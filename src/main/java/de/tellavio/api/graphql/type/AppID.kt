/*
 * Declares the GraphQL custom scalar AppID, whose values are typed as kotlin.Any.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.CustomScalarType

public class AppID {
    public companion object {
        public val type: CustomScalarType = CustomScalarType(
                name = "AppID",
                className = "kotlin.Any"
        )
    }
}
