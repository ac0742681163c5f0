/*
 * Lays out the compiled selection tree for the whoami query in three nested levels. __root selects
 * whoami of type WhoamiResponse, whose list __whoami selects user of type User, whose list __user
 * picks the user's own fields. The lists are declared innermost first because each one reads the
 * next deeper list while the object initializes.
 */
package de.tellavio.api.graphql.selections

import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.notNull
import de.tellavio.api.graphql.type.AppID
import de.tellavio.api.graphql.type.Date
import de.tellavio.api.graphql.type.GraphQLString
import de.tellavio.api.graphql.type.User
import de.tellavio.api.graphql.type.WhoamiResponse

public object WhoamiQuerySelections {
    /**
     * username and currentAppId are non-null; email and the custom-scalar lastLogin may be null.
     */
    private val __user: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "username",
            type = GraphQLString.type.notNull()
        )
            .build(),
        CompiledField.Builder(
            name = "email",
            type = GraphQLString.type
        )
            .build(),
        CompiledField.Builder(
            name = "currentAppId",
            type = AppID.type.notNull()
        )
            .build(),
        CompiledField.Builder(
            name = "lastLogin",
            type = Date.type
        )
            .build()
    )

    private val __whoami: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "user",
            type = User.type
        )
            .selections(__user)
            .build()
    )

    public val __root: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "whoami",
            type = WhoamiResponse.type
        )
            .selections(__whoami)
            .build()
    )
}
