/*
 * Describes the GraphQL String scalar mapped to kotlin.String, used for the text fields across the
 * selection trees.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.CustomScalarType

public class GraphQLString {
    public companion object {
        public val type: CustomScalarType = CustomScalarType(
                name = "String",
                className = "kotlin.String"
        )
    }
}
