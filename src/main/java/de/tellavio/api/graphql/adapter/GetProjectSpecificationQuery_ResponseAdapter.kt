/*
 * Maps the project specification query's JSON result to GetProjectSpecificationQuery objects and
 * writes them back. Data handles the single top-level field and passes its object, which may be
 * null, to GetProjectSpecification. That adapter collects name, groupId and portalAppName in
 * whatever order they arrive and builds the object only after the JSON object ends. Its toJson
 * always writes the three fields in list order.
 */
package de.tellavio.api.graphql.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import de.tellavio.api.graphql.GetProjectSpecificationQuery

object GetProjectSpecificationQuery_ResponseAdapter {
  object Data : Adapter<GetProjectSpecificationQuery.Data> {
    val RESPONSE_NAMES: List<String> = listOf(
      "getProjectSpecification"
    )

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetProjectSpecificationQuery.Data {
      var _getProjectSpecification: GetProjectSpecificationQuery.GetProjectSpecification? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // obj() consumes the surrounding braces, and nullable() returns null for a JSON null
          // without calling the inner adapter.
          0 -> _getProjectSpecification = GetProjectSpecification.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return GetProjectSpecificationQuery.Data(
        getProjectSpecification = _getProjectSpecification
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, `value`: GetProjectSpecificationQuery.Data) {
      writer.name("getProjectSpecification")
      GetProjectSpecification.obj().nullable().toJson(writer, customScalarAdapters, value.getProjectSpecification)
    }
  }

  object GetProjectSpecification : Adapter<GetProjectSpecificationQuery.GetProjectSpecification> {
    /**
     * The index of each name in this list is the number selectName returns, so the when branches
     * below depend on this order; changing the list without the branches would put values into the
     * wrong variables.
     */
    val RESPONSE_NAMES: List<String> = listOf(
      "name",
      "groupId",
      "portalAppName"
    )

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetProjectSpecificationQuery.GetProjectSpecification {
      var _name: String? = null
      var _groupId: String? = null
      var _portalAppName: String? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _name = StringAdapter.fromJson(reader, customScalarAdapters)
          1 -> _groupId = StringAdapter.fromJson(reader, customScalarAdapters)
          // portalAppName goes through the nullable adapter, so a JSON null is allowed here,
          // unlike for name and groupId.
          2 -> _portalAppName = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // name and groupId must both have been read: if either field is absent, its variable is
      // still null and !! throws NullPointerException before any object is built.
      return GetProjectSpecificationQuery.GetProjectSpecification(
        name = _name!!,
        groupId = _groupId!!,
        portalAppName = _portalAppName
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, `value`: GetProjectSpecificationQuery.GetProjectSpecification) {
      writer.name("name")
      StringAdapter.toJson(writer, customScalarAdapters, value.name)
      writer.name("groupId")
      StringAdapter.toJson(writer, customScalarAdapters, value.groupId)
      writer.name("portalAppName")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.portalAppName)
    }
  }
}
