/*
 * Describes a GraphQL mutation without variables for the Apollo client. The request carries only
 * the fixed document or id from the companion object. The generated response adapter fills Data
 * with the created user's username, optional password and current app id. The class has no
 * properties, so equals and hashCode treat every instance as the same operation.
 */
package de.tellavio.api.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

import de.tellavio.api.graphql.adapter.CreateTemporaryUserMutation_ResponseAdapter
import de.tellavio.api.graphql.selections.CreateTemporaryUserMutationSelections

/**
 * Create a temporary technical user for the logged in user's current app
 */
class CreateTemporaryUserMutation() : Mutation<CreateTemporaryUserMutation.Data> {

  /**
   * Equality is by runtime class alone. Any two instances of exactly this class are equal, while
   * an instance of another class and null are not.
   */
  override fun equals(other: Any?): Boolean {
      return other != null && other::class == this::class
  }

  override fun hashCode(): Int {
      return this::class.hashCode()
  }

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // This operation has no variables
  }

  override fun adapter(): Adapter<Data> = CreateTemporaryUserMutation_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
    "data",
    de.tellavio.api.graphql.type.Mutation.type
  )
  .selections(CreateTemporaryUserMutationSelections.__root)
  .build()

  data class Data(
    val security_create_temporary_technical_user: Security_create_temporary_technical_user?
  ) : Mutation.Data

  /**
   * username and currentAppId are non-null, so the response adapter expects both in the reply.
   * password may come back null.
   */
  data class Security_create_temporary_technical_user(
    val username: String,
    val password: String?,
    val currentAppId: Any
  )

  companion object {
    const val OPERATION_ID: String = "9b5d63a50822b74c93d304237af01bc5b29b79a16dc96fe540fb058054aa32d1"

    val OPERATION_DOCUMENT: String
      get() = "mutation createTemporaryUser { security_create_temporary_technical_user { username password currentAppId } }"

    const val OPERATION_NAME: String = "createTemporaryUser"
  }
}
