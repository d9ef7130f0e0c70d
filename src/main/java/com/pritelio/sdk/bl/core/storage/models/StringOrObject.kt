/*
 * Holds a JSON value that is either a string or an object, never both. The Gson adapter keeps
 * objects whole and turns other values into a string where it can. Writing emits only the string
 * field, so an instance holding an object writes JSON null.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

data class StringOrObject(
    val string: String? = null,
    val jsonObject: JsonObject? = null
) {
    /**
     * This is a body property, so the data class equals, hashCode and toString leave it out.
     */
    val gson = GsonBuilder().setPrettyPrinting().create()

    fun getAttribute(path: String?): String? {
        if (string != null) {
            return string
        }
        // A present string wins whatever the path. Otherwise the member is pretty-printed, e.g.
        // {"a":1} with path "a" gives "1", and a missing member gives "null".
        return gson.toJson(jsonObject?.get(path))
    }

    override fun toString(): String {
        if (string != null) {
            return string
        }

        return jsonObject.toString()
    }

    companion object {
        val gsonTypeadapter = object : TypeAdapter<StringOrObject>() {
            override fun write(writer: JsonWriter?, data: StringOrObject?) {
                writer?.value(data?.string)
            }

            override fun read(reader: JsonReader?): StringOrObject {
                val path = reader?.path
                return try {
                    val jSonElement = JsonParser.parseReader(reader)

                    if (jSonElement.isJsonObject) {
                        val obj = jSonElement.asJsonObject
                        return StringOrObject(null, obj)
                    }

                    // as string or null(an instance can't hold both values)
                    runCatching { StringOrObject(jSonElement?.asString, null) }
                        .getOrElse { StringOrObject(null, null) }

                } catch (e: Exception) {
                    // Parse failures are logged with the reader path taken before parsing and give
                    // an empty instance instead of throwing.
                    Logger.w("Expected string or object but got something else on path: $path ")
                    return StringOrObject(null, null)
                }

            }
        }
    }
}
