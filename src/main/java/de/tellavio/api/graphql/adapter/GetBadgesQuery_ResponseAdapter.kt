/*
 * Converts the badges query's JSON response into GetBadgesQuery objects and back. Data reads the
 * top-level getBadges array and hands each element to GetBadge. GetBadge accepts fields in any
 * order, but its toJson always writes component then badge. The obj, nullable and list wrappers
 * open and close objects, accept JSON null and walk arrays, so the inner adapters only handle
 * field names and values.
 */
package de.tellavio.api.graphql.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableIntAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import de.tellavio.api.graphql.GetBadgesQuery

object GetBadgesQuery_ResponseAdapter {
  object Data : Adapter<GetBadgesQuery.Data> {
    val RESPONSE_NAMES: List<String> = listOf(
      "getBadges"
    )

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetBadgesQuery.Data {
      var _getBadges: List<GetBadgesQuery.GetBadge?>? = null
      while (true) {
        // selectName gives the position of the next field in RESPONSE_NAMES (0 here), or -1 once
        // the object has no more fields, which ends the loop.
        when (reader.selectName(RESPONSE_NAMES)) {
          // The wrappers read from the inside out: each element is an object that may be null, and
          // the whole list may be null, so both [{...}, null] and null are accepted.
          0 -> _getBadges = GetBadge.obj().nullable().list().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return GetBadgesQuery.Data(
        getBadges = _getBadges
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, `value`: GetBadgesQuery.Data) {
      writer.name("getBadges")
      GetBadge.obj().nullable().list().nullable().toJson(writer, customScalarAdapters, value.getBadges)
    }
  }

  object GetBadge : Adapter<GetBadgesQuery.GetBadge> {
    val RESPONSE_NAMES: List<String> = listOf(
      "component",
      "badge"
    )

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetBadgesQuery.GetBadge {
      var _component: String? = null
      var _badge: Int? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _component = StringAdapter.fromJson(reader, customScalarAdapters)
          1 -> _badge = NullableIntAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // component is required, so if the response lacks it, _component is still null and !!
      // throws; a missing badge just stays null.
      return GetBadgesQuery.GetBadge(
        component = _component!!,
        badge = _badge
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, `value`: GetBadgesQuery.GetBadge) {
      writer.name("component")
      StringAdapter.toJson(writer, customScalarAdapters, value.component)
      writer.name("badge")
      NullableIntAdapter.toJson(writer, customScalarAdapters, value.badge)
    }
  }
}
