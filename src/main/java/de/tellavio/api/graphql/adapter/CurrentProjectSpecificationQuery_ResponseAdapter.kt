/*
 * Reads and writes the response of CurrentProjectSpecificationQuery. Data carries the single
 * projectSpec_projectSpecification field, which may be null, and passes its inner object to
 * ProjectSpec_projectSpecification wrapped in obj() and nullable(). The inner adapter fills name,
 * groupId and portalAppName from whichever keys appear, in any order, then builds the value once
 * the loop ends. Its toJson writes them back in the fixed order of RESPONSE_NAMES.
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

import de.tellavio.api.graphql.CurrentProjectSpecificationQuery

object CurrentProjectSpecificationQuery_ResponseAdapter {

  object Data : Adapter<CurrentProjectSpecificationQuery.Data> {

    val RESPONSE_NAMES: List<String> = listOf("projectSpec_projectSpecification")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CurrentProjectSpecificationQuery.Data {
      var _projectSpec_projectSpecification: CurrentProjectSpecificationQuery.ProjectSpec_projectSpecification? = null

      // Only index 0 is handled; any other result leaves the loop. Reading the field again
      // replaces the earlier value, and if it never appears Data holds null.
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _projectSpec_projectSpecification = ProjectSpec_projectSpecification.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      return CurrentProjectSpecificationQuery.Data(
        projectSpec_projectSpecification = _projectSpec_projectSpecification
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CurrentProjectSpecificationQuery.Data) {
      writer.name("projectSpec_projectSpecification")
      ProjectSpec_projectSpecification.obj().nullable().toJson(writer, customScalarAdapters, value.projectSpec_projectSpecification)
    }
  }

  object ProjectSpec_projectSpecification : Adapter<CurrentProjectSpecificationQuery.ProjectSpec_projectSpecification> {

    val RESPONSE_NAMES: List<String> = listOf("name", "groupId", "portalAppName")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CurrentProjectSpecificationQuery.ProjectSpec_projectSpecification {
      var _name: String? = null
      var _groupId: String? = null
      var _portalAppName: String? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // Example: {"name": "A", "groupId": "g"} gives indices 0 then 1, leaves portalAppName
          // null, and builds the value with name A and groupId g.
          0 -> _name = StringAdapter.fromJson(reader, customScalarAdapters)
          1 -> _groupId = StringAdapter.fromJson(reader, customScalarAdapters)
          2 -> _portalAppName = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      // name and groupId must have been read, or !! throws; portalAppName is optional.
      return CurrentProjectSpecificationQuery.ProjectSpec_projectSpecification(
        name = _name!!,
        groupId = _groupId!!,
        portalAppName = _portalAppName
      )
    }

    /**
     * Non-null fields use StringAdapter and the optional one NullableStringAdapter, which writes a
     * JSON null when the value is null.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CurrentProjectSpecificationQuery.ProjectSpec_projectSpecification) {
      writer.name("name")
      StringAdapter.toJson(writer, customScalarAdapters, value.name)

      writer.name("groupId")
      StringAdapter.toJson(writer, customScalarAdapters, value.groupId)

      writer.name("portalAppName")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.portalAppName)
    }
  }
}
