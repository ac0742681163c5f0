/*
 * Gives the compiled selection tree for the projectSpec_projectSpecification query field. One
 * ProjectSpecification root field is chosen by an appId argument. It selects name and groupId as
 * non-null strings and portalAppName as a nullable string. It asks for the same three fields as
 * GetProjectSpecificationQuerySelections, which reads them without any argument. __root depends on
 * the private list above it, which Kotlin initializes first.
 */
package de.tellavio.api.graphql.selections

import com.apollographql.apollo3.api.CompiledArgument
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.CompiledVariable
import com.apollographql.apollo3.api.notNull
import de.tellavio.api.graphql.type.GraphQLString
import de.tellavio.api.graphql.type.ProjectSpecification

public object CurrentProjectSpecificationQuerySelections {
    private val __projectSpec_projectSpecification: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "name",
            type = GraphQLString.type.notNull()
        )
            .build(),
        CompiledField.Builder(
            name = "groupId",
            type = GraphQLString.type.notNull()
        )
            .build(),
        CompiledField.Builder(
            name = "portalAppName",
            type = GraphQLString.type
        )
            .build()
    )

    /**
     * The appId argument is bound to the operation variable of the same name rather than to a
     * literal, so each call supplies its own app.
     */
    public val __root: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "projectSpec_projectSpecification",
            type = ProjectSpecification.type
        )
            .arguments(
            listOf(
            CompiledArgument.Builder(
                name = "appId",
            value = CompiledVariable("appId")
            )
                .build()
            )
        )
            .selections(__projectSpec_projectSpecification)
            .build()
    )
}
