/*
 * Describes a variable-free GraphQL query for the Apollo client that returns the project
 * specification as name, groupId and optional portalAppName, with no appId sent. The generated
 * response adapter fills Data, whose single field is null when the server returns none. rootField
 * binds the selection set to the Query type.
 */
package de.tellavio.api.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

import de.tellavio.api.graphql.adapter.GetProjectSpecificationQuery_ResponseAdapter
import de.tellavio.api.graphql.selections.GetProjectSpecificationQuerySelections

/**
 * Get the project specification of the logged in user's current app
 */
class GetProjectSpecificationQuery() : Query<GetProjectSpecificationQuery.Data> {

  /**
   * Every instance equals every other instance of this exact class, which matches the hashCode
   * below, built from the class alone.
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

  override fun adapter(): Adapter<Data> = GetProjectSpecificationQuery_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
    "data",
    de.tellavio.api.graphql.type.Query.type
  )
  .selections(GetProjectSpecificationQuerySelections.__root)
  .build()

  data class Data(
    val getProjectSpecification: GetProjectSpecification?
  ) : Query.Data

  /**
   * Has the same fields as the appId-bound query's result type, but it is a separate class, so the
   * two results are not interchangeable.
   */
  data class GetProjectSpecification(
    val name: String,
    val groupId: String,
    val portalAppName: String?
  )

  companion object {
    const val OPERATION_ID: String = "f8c6487a97b4f1cf660d11845617d9cf01ced736a5b5c32b5cc9447435a41486"

    val OPERATION_DOCUMENT: String
      get() = "query getProjectSpecification { getProjectSpecification { name groupId portalAppName } }"

    const val OPERATION_NAME: String = "getProjectSpecification"
  }
}
