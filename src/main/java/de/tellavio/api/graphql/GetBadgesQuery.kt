/*
 * Describes a variable-free GraphQL query for the Apollo client that returns a badge count per
 * component. The generated adapter builds Data with a list of component name and optional count
 * pairs. equals and hashCode depend only on the class, so every instance counts as the same query.
 */
package de.tellavio.api.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

import de.tellavio.api.graphql.adapter.GetBadgesQuery_ResponseAdapter
import de.tellavio.api.graphql.selections.GetBadgesQuerySelections

/**
 * Get the badge counts of the app's components
 */
class GetBadgesQuery() : Query<GetBadgesQuery.Data> {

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

  override fun adapter(): Adapter<Data> = GetBadgesQuery_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
    "data",
    de.tellavio.api.graphql.type.Query.type
  )
  .selections(GetBadgesQuerySelections.__root)
  .build()

  /**
   * Readers must handle three empty cases: a null list, null entries inside it, and a null badge
   * on an entry.
   */
  data class Data(
    val getBadges: List<GetBadge?>?
  ) : Query.Data

  /**
   * component is non-null, so every entry that is present names its component even when its count
   * is absent.
   */
  data class GetBadge(
    val component: String,
    val badge: Int?
  )

  companion object {
    const val OPERATION_ID: String = "87f301e2b6a0adce8ab2f2ae75c4a539c0c28d0eea53f46524b4d05a75150637"

    val OPERATION_DOCUMENT: String
      get() = "query getBadges { getBadges { component badge } }"

    const val OPERATION_NAME: String = "getBadges"
  }
}
