/*
 * Describes the GraphQL ID scalar as a CustomScalarType, represented in Kotlin as kotlin.String
 * rather than a number.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.CustomScalarType

public class GraphQLID {
    public companion object {
        public val type: CustomScalarType = CustomScalarType(
                name = "ID",
                className = "kotlin.String"
        )
    }
}
