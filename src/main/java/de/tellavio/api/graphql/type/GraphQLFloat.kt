/*
 * Describes the GraphQL Float scalar as a CustomScalarType whose Kotlin class is kotlin.Double,
 * not Float.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.CustomScalarType

public class GraphQLFloat {
    public companion object {
        public val type: CustomScalarType = CustomScalarType(
                name = "Float",
                className = "kotlin.Double"
        )
    }
}
