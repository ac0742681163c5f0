/*
 * Describes one GraphQL mutation for the Apollo client. The three constructor properties are the
 * operation's variables, which serializeVariables writes into the request. document(), id() and
 * name() hand back the fixed text, identifier and name held in the companion object. The reply is
 * read through the generated response adapter into Data, whose single nullable field carries the
 * adminDevice flag. rootField binds the selection set to the Mutation type. As a data class, two
 * instances with equal variables compare equal.
 */
package de.tellavio.api.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

import de.tellavio.api.graphql.adapter.AssignAdminDeviceMutation_ResponseAdapter
import de.tellavio.api.graphql.selections.AssignAdminDeviceMutationSelections

/**
 * Register the device as admin device of the given app
 */
data class AssignAdminDeviceMutation(
  val appId: Any,
  val deviceId: String?,
  val deviceSecret: String?
) : Mutation<AssignAdminDeviceMutation.Data> {

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  /**
   * Writes the variables as appId, deviceId, deviceSecret, and each name must match a $-variable
   * in OPERATION_DOCUMENT. appId is typed Any, so AnyAdapter writes whatever JSON value it holds.
   * A null deviceId or deviceSecret is written as JSON null.
   */
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    writer.name("appId")
    AnyAdapter.toJson(writer, customScalarAdapters, appId)
    writer.name("deviceId")
    NullableStringAdapter.toJson(writer, customScalarAdapters, deviceId)
    writer.name("deviceSecret")
    NullableStringAdapter.toJson(writer, customScalarAdapters, deviceSecret)
  }

  override fun adapter(): Adapter<Data> = AssignAdminDeviceMutation_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
    "data",
    de.tellavio.api.graphql.type.Mutation.type
  )
  .selections(AssignAdminDeviceMutationSelections.__root)
  .build()

  data class Data(
    val security_app_assign_admin: Security_app_assign_admin?
  ) : Mutation.Data

  data class Security_app_assign_admin(
    val adminDevice: Boolean?
  )

  companion object {
    const val OPERATION_ID: String = "5700bf07cb2005467c5a13ec9dca2b7e347a91237140e5450c8d9203de64c2c1"

    val OPERATION_DOCUMENT: String
      get() = "mutation assignAdminDevice(\$appId: AppID!, \$deviceId: String!, \$deviceSecret: String!) { security_app_assign_admin(appId: \$appId, deviceId: \$deviceId, deviceSecret: \$deviceSecret) { adminDevice } }"

    const val OPERATION_NAME: String = "assignAdminDevice"
  }
}
