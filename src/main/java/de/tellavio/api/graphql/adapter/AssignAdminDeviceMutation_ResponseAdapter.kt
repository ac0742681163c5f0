/*
 * Converts the response of AssignAdminDeviceMutation between JSON and its data classes. Data reads
 * and writes the single top-level field and delegates the nested object to
 * Security_app_assign_admin. That adapter is wrapped with obj() for the enclosing braces and with
 * nullable(), so a JSON null yields a null field. Each fromJson collects fields into local
 * variables and builds the result once the loop ends; each toJson writes the same names in list
 * order.
 */
package de.tellavio.api.graphql.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableBooleanAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj

import de.tellavio.api.graphql.AssignAdminDeviceMutation

object AssignAdminDeviceMutation_ResponseAdapter {

  object Data : Adapter<AssignAdminDeviceMutation.Data> {

    val RESPONSE_NAMES: List<String> = listOf("security_app_assign_admin")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AssignAdminDeviceMutation.Data {
      var _security_app_assign_admin: AssignAdminDeviceMutation.Security_app_assign_admin? = null

      // selectName gives the index of a listed name; any other result ends the loop, and a
      // repeated key simply overwrites the earlier value.
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _security_app_assign_admin = Security_app_assign_admin.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      return AssignAdminDeviceMutation.Data(
        security_app_assign_admin = _security_app_assign_admin
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: AssignAdminDeviceMutation.Data) {
      writer.name("security_app_assign_admin")
      Security_app_assign_admin.obj().nullable().toJson(writer, customScalarAdapters, value.security_app_assign_admin)
    }
  }

  object Security_app_assign_admin : Adapter<AssignAdminDeviceMutation.Security_app_assign_admin> {

    val RESPONSE_NAMES: List<String> = listOf("adminDevice")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AssignAdminDeviceMutation.Security_app_assign_admin {
      var _adminDevice: Boolean? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // Example: {"adminDevice": true} sets this to true, then the loop ends and the result is
          // Security_app_assign_admin(adminDevice = true); a missing key leaves null.
          0 -> _adminDevice = NullableBooleanAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      return AssignAdminDeviceMutation.Security_app_assign_admin(
        adminDevice = _adminDevice
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: AssignAdminDeviceMutation.Security_app_assign_admin) {
      writer.name("adminDevice")
      NullableBooleanAdapter.toJson(writer, customScalarAdapters, value.adminDevice)
    }
  }
}
