/*
 * Holds the field tree the Apollo runtime walks to read and cache the security_app_assign_admin
 * mutation response. __root is the single entry point: one field of type DeviceInfo that takes
 * three arguments, and whose sub-selection is the private list asking for the nullable Boolean
 * adminDevice. The private list is declared first because Kotlin initializes object properties in
 * declaration order, and __root reads it while being built.
 */
package de.tellavio.api.graphql.selections

import com.apollographql.apollo3.api.CompiledArgument
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.CompiledVariable
import de.tellavio.api.graphql.type.DeviceInfo
import de.tellavio.api.graphql.type.GraphQLBoolean

public object AssignAdminDeviceMutationSelections {
    private val __security_app_assign_admin: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "adminDevice",
            type = GraphQLBoolean.type
        )
            .build()
    )

    /**
     * Each argument value is a CompiledVariable, so appId, deviceId and deviceSecret come from the
     * variables of each call, never from literals.
     */
    public val __root: List<CompiledSelection> = listOf(
        CompiledField.Builder(
            name = "security_app_assign_admin",
            type = DeviceInfo.type
        )
            .arguments(
            listOf(
            CompiledArgument.Builder(
                name = "appId",
            value = CompiledVariable("appId")
            )
                .build(),
            CompiledArgument.Builder(
                name = "deviceId",
            value = CompiledVariable("deviceId")
            )
                .build(),
            CompiledArgument.Builder(
                name = "deviceSecret",
            value = CompiledVariable("deviceSecret")
            )
                .build()
            )
        )
            .selections(__security_app_assign_admin)
            .build()
    )
}
