/*
 * Builds the compiled selection for the getBadges query. The root field returns a list of
 * BadgeResult objects, and each element selects a non-null component string and a nullable integer
 * badge. Because list() is applied without notNull on either side, the list and its elements are
 * both nullable.
 */
package de.tellavio.api.graphql.selections

import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.notNull
import de.tellavio.api.graphql.type.BadgeResult
import de.tellavio.api.graphql.type.GraphQLInt
import de.tellavio.api.graphql.type.GraphQLString

public object GetBadgesQuerySelections {
    private val __getBadges: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "component",
            type = GraphQLString.type.notNull()
        )
            .build(),
        CompiledField.Builder(
            name = "badge",
            type = GraphQLInt.type
        )
            .build()
    )

    public val __root: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "getBadges",
            type = BadgeResult.type.list()
        )
            .selections(__getBadges)
            .build()
    )
}
