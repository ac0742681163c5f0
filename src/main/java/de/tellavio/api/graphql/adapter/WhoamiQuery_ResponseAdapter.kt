/*
 * Reads and writes the JSON of the current-user query, which is nested three levels deep: Data
 * holds whoami, Whoami holds user, and User holds the account fields. Each level reads its fields
 * through selectName and passes nested objects to the next adapter through obj().nullable(), so
 * both whoami and user may be null. User keeps currentAppId and lastLogin as untyped values from
 * the Any adapters. Whatever JSON value arrives, such as a number, string or map, is kept as it is
 * and written back by the same adapter.
 */
package de.tellavio.api.graphql.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableAnyAdapter
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import de.tellavio.api.graphql.WhoamiQuery

object WhoamiQuery_ResponseAdapter {
  object Data : Adapter<WhoamiQuery.Data> {
    val RESPONSE_NAMES: List<String> = listOf(
      "whoami"
    )

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): WhoamiQuery.Data {
      var _whoami: WhoamiQuery.Whoami? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _whoami = Whoami.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return WhoamiQuery.Data(
        whoami = _whoami
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, `value`: WhoamiQuery.Data) {
      writer.name("whoami")
      Whoami.obj().nullable().toJson(writer, customScalarAdapters, value.whoami)
    }
  }

  object User : Adapter<WhoamiQuery.User> {
    /**
     * Branch numbers in fromJson follow this order, for example "currentAppId" is index 2.
     */
    val RESPONSE_NAMES: List<String> = listOf(
      "username",
      "email",
      "currentAppId",
      "lastLogin"
    )

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): WhoamiQuery.User {
      var _username: String? = null
      var _email: String? = null
      var _currentAppId: Any? = null
      var _lastLogin: Any? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _username = StringAdapter.fromJson(reader, customScalarAdapters)
          1 -> _email = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          // The non-nullable AnyAdapter is used here, and the constructor call below also requires
          // a value for currentAppId through !!.
          2 -> _currentAppId = AnyAdapter.fromJson(reader, customScalarAdapters)
          3 -> _lastLogin = NullableAnyAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // username and currentAppId are required, so a response missing either leaves its variable
      // null and !! throws; email and lastLogin stay null when absent.
      return WhoamiQuery.User(
        username = _username!!,
        email = _email,
        currentAppId = _currentAppId!!,
        lastLogin = _lastLogin
      )
    }

    /**
     * Fields are always written in the same fixed order, whatever order they were read in, and a
     * null email or lastLogin is written as an explicit JSON null.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, `value`: WhoamiQuery.User) {
      writer.name("username")
      StringAdapter.toJson(writer, customScalarAdapters, value.username)
      writer.name("email")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.email)
      writer.name("currentAppId")
      AnyAdapter.toJson(writer, customScalarAdapters, value.currentAppId)
      writer.name("lastLogin")
      NullableAnyAdapter.toJson(writer, customScalarAdapters, value.lastLogin)
    }
  }

  object Whoami : Adapter<WhoamiQuery.Whoami> {
    val RESPONSE_NAMES: List<String> = listOf(
      "user"
    )

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): WhoamiQuery.Whoami {
      var _user: WhoamiQuery.User? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // Because of nullable(), a JSON null for user becomes null rather than an error, so a
          // Whoami can exist without a user.
          0 -> _user = User.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return WhoamiQuery.Whoami(
        user = _user
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, `value`: WhoamiQuery.Whoami) {
      writer.name("user")
      User.obj().nullable().toJson(writer, customScalarAdapters, value.user)
    }
  }
}
