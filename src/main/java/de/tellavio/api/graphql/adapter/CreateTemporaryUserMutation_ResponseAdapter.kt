/*
 * Parses and writes the payload of CreateTemporaryUserMutation, a nullable object holding
 * username, password and currentAppId. Data handles the one top-level field and hands the inner
 * object to Security_create_temporary_technical_user through obj() and nullable(), so a JSON null
 * there becomes a null field instead of an object read. The inner adapter maps each name in
 * RESPONSE_NAMES to its position and picks the value adapter by that index. Its toJson emits the
 * fields in the same order.
 */
package de.tellavio.api.graphql.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj

import de.tellavio.api.graphql.CreateTemporaryUserMutation

object CreateTemporaryUserMutation_ResponseAdapter {

  object Data : Adapter<CreateTemporaryUserMutation.Data> {

    val RESPONSE_NAMES: List<String> = listOf("security_create_temporary_technical_user")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CreateTemporaryUserMutation.Data {
      var _security_create_temporary_technical_user: CreateTemporaryUserMutation.Security_create_temporary_technical_user? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _security_create_temporary_technical_user = Security_create_temporary_technical_user.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      return CreateTemporaryUserMutation.Data(
        security_create_temporary_technical_user = _security_create_temporary_technical_user
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CreateTemporaryUserMutation.Data) {
      writer.name("security_create_temporary_technical_user")
      Security_create_temporary_technical_user.obj().nullable().toJson(writer, customScalarAdapters, value.security_create_temporary_technical_user)
    }
  }

  object Security_create_temporary_technical_user : Adapter<CreateTemporaryUserMutation.Security_create_temporary_technical_user> {

    val RESPONSE_NAMES: List<String> = listOf("username", "password", "currentAppId")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CreateTemporaryUserMutation.Security_create_temporary_technical_user {
      var _username: String? = null
      var _password: String? = null
      var _currentAppId: Any? = null

      // The indices 0, 1 and 2 match the positions in RESPONSE_NAMES, so reordering that list
      // without changing the branches would send values to the wrong variables.
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _username = StringAdapter.fromJson(reader, customScalarAdapters)
          1 -> _password = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          // AnyAdapter keeps currentAppId as whatever plain JSON value arrived, such as a string,
          // number, map or list.
          2 -> _currentAppId = AnyAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      // username and currentAppId are required: if either key never appeared, !! throws a
      // NullPointerException; password may stay null.
      return CreateTemporaryUserMutation.Security_create_temporary_technical_user(
        username = _username!!,
        password = _password,
        currentAppId = _currentAppId!!
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CreateTemporaryUserMutation.Security_create_temporary_technical_user) {
      writer.name("username")
      StringAdapter.toJson(writer, customScalarAdapters, value.username)

      writer.name("password")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.password)

      writer.name("currentAppId")
      AnyAdapter.toJson(writer, customScalarAdapters, value.currentAppId)
    }
  }
}
