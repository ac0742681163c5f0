/*
 * Holds the compiled field tree for the security_create_temporary_technical_user mutation. Its
 * root field is of type User and takes no arguments. Its sub-selection asks for username, password
 * and currentAppId. The notNull wrapper makes username and currentAppId non-null, while password
 * stays nullable. The private list sits above __root so it is already set when __root is built.
 */
package de.tellavio.api.graphql.selections

import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.notNull
import de.tellavio.api.graphql.type.AppID
import de.tellavio.api.graphql.type.GraphQLString
import de.tellavio.api.graphql.type.User

public object CreateTemporaryUserMutationSelections {
    private val __security_create_temporary_technical_user: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "username",
            type = GraphQLString.type.notNull()
        )
            .build(),
        CompiledField.Builder(
            name = "password",
            type = GraphQLString.type
        )
            .build(),
        CompiledField.Builder(
            name = "currentAppId",
            type = AppID.type.notNull()
        )
            .build()
    )

    public val __root: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "security_create_temporary_technical_user",
            type = User.type
        )
            .selections(__security_create_temporary_technical_user)
            .build()
    )
}
