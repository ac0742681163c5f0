/*
 * Describes the GraphQL Int scalar mapped to kotlin.Int, which getBadges uses for its nullable
 * badge field.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.CustomScalarType

public class GraphQLInt {
    public companion object {
        public val type: CustomScalarType = CustomScalarType(
                name = "Int",
                className = "kotlin.Int"
        )
    }
}
