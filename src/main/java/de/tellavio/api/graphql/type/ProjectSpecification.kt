/*
 * Names the ProjectSpecification object type shared by both project specification selection trees.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.ObjectType

public class ProjectSpecification {
    public companion object {
        public val type: ObjectType = ObjectType.Builder(
                name = "ProjectSpecification"
        ).build()
    }
}
