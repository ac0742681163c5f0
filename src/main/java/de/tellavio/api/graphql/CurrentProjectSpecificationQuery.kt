/*
 * Describes a GraphQL query for the Apollo client that fetches the project specification for an
 * explicit appId. serializeVariables writes that id as the only variable, and the generated
 * adapter reads the reply into Data. The reply holds a name, a groupId and an optional
 * portalAppName. rootField links the selections to the Query type. As a data class, two queries
 * for the same appId are equal.
 */
package de.tellavio.api.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

import de.tellavio.api.graphql.adapter.CurrentProjectSpecificationQuery_ResponseAdapter
import de.tellavio.api.graphql.selections.CurrentProjectSpecificationQuerySelections

/**
 * Get the project specification of the given app
 */
data class CurrentProjectSpecificationQuery(
  val appId: Any
) : Query<CurrentProjectSpecificationQuery.Data> {

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  /**
   * appId is typed Any, so AnyAdapter writes it as the JSON value it holds, for example a String
   * as a JSON string. The document declares it as the AppID! scalar.
   */
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    writer.name("appId")
    AnyAdapter.toJson(writer, customScalarAdapters, appId)
  }

  override fun adapter(): Adapter<Data> = CurrentProjectSpecificationQuery_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
    "data",
    de.tellavio.api.graphql.type.Query.type
  )
  .selections(CurrentProjectSpecificationQuerySelections.__root)
  .build()

  data class Data(
    val projectSpec_projectSpecification: ProjectSpec_projectSpecification?
  ) : Query.Data

  /**
   * Data's field is null when the server returns no specification; inside it only portalAppName is
   * optional.
   */
  data class ProjectSpec_projectSpecification(
    val name: String,
    val groupId: String,
    val portalAppName: String?
  )

  companion object {
    const val OPERATION_ID: String = "1a1619632ee8c6c831efed08a3fa6b94586ce565576ddbfc294afd6325fe2d97"

    val OPERATION_DOCUMENT: String
      get() = "query currentProjectSpecification(\$appId: AppID!) { projectSpec_projectSpecification(appId: \$appId) { name groupId portalAppName } }"

    const val OPERATION_NAME: String = "currentProjectSpecification"
  }
}
