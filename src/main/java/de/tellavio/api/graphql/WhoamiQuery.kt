/*
 * Describes the parameterless whoami query for the Apollo runtime. It exposes the operation text,
 * name and id, declares no variables, and hands response parsing to WhoamiQuery_ResponseAdapter.
 * The parsed result is the nested Data, Whoami and User classes, where whoami or user may come
 * back null.
 */
package de.tellavio.api.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

import de.tellavio.api.graphql.adapter.WhoamiQuery_ResponseAdapter
import de.tellavio.api.graphql.selections.WhoamiQuerySelections

/**
 * Get the current logged in user
 */
class WhoamiQuery() : Query<WhoamiQuery.Data> {

  /**
   * With no variables, any two instances are interchangeable, so equality depends only on the
   * class and hashCode follows it.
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

  /**
   * obj() wraps the adapter so the surrounding JSON object is opened and closed around the field
   * reads.
   */
  override fun adapter(): Adapter<Data> = WhoamiQuery_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
    "data",
    de.tellavio.api.graphql.type.Query.type
  )
  .selections(WhoamiQuerySelections.__root)
  .build()

  data class Data(
    val whoami: Whoami?
  ) : Query.Data

  data class Whoami(
    val user: User?
  )

  /**
   * Only username and currentAppId are non-null; currentAppId and lastLogin are typed Any.
   */
  data class User(
    val username: String,
    val email: String?,
    val currentAppId: Any,
    val lastLogin: Any?
  )

  companion object {
    const val OPERATION_ID: String = "c5f6ea899e1ab2367a585438a088b59eaa7141e4655b83b5f377184c3bd106a2"

    val OPERATION_DOCUMENT: String
      get() = "query whoami { whoami { user { username email currentAppId lastLogin } } }"

    const val OPERATION_NAME: String = "whoami"
  }
}
