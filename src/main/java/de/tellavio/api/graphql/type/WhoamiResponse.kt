/*
 * Names the WhoamiResponse object type that wraps the user field in whoami.
 */
package de.tellavio.api.graphql.type

import com.apollographql.apollo3.api.ObjectType

public class WhoamiResponse {
    public companion object {
        public val type: ObjectType = ObjectType.Builder(
                name = "WhoamiResponse"
        ).build()
    }
}
