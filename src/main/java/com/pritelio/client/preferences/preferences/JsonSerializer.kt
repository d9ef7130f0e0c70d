/*
 * Converts preference values to and from JSON with a lenient Gson, rebuilding generic values from
 * the Type captured when the serializer is constructed. Before parsing, input passes through
 * validJsonString, so any text after an object's last closing brace is ignored.
 */
package com.pritelio.client.preferences.preferences

import androidx.annotation.Keep
import com.pritelio.client.preferences.base.json.PreferenceSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

@Keep
open class JsonSerializer<T>(private val type: Type) : PreferenceSerializer<T> {

    @Keep
    companion object {
        @Keep
        fun <T> genericType(): Type = object : TypeToken<T>() {}.type

        @JvmStatic
        fun <T : Any> create(): JsonSerializer<T?> {
            val type = object : TypeToken<T?>() {}.type
            return JsonSerializer(type)
        }
    }

    private val gson: Gson = GsonBuilder().setLenient().create()

    override fun serialize(value: T): String {
        return gson.toJson(value)
    }

    override fun deserialize(value: String): T {
        return gson.fromJson(value.validJsonString(), type)
    }
}
