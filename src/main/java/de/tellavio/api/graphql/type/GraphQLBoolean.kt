/*
 * Describes the GraphQL Boolean scalar as a CustomScalarType mapped to kotlin.Boolean, used for
 * adminDevice.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.CustomScalarType

public class GraphQLBoolean {
    public companion object {
        public val type: CustomScalarType = CustomScalarType(
                name = "Boolean",
                className = "kotlin.Boolean"
        )
    }
}
