package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

// This is a pure data class wrapper around either a string or an array of string,
// used to parse from json and provide utility methods.
data class StringOrArray(
    val string: String? = null,
    val array: ArrayList<String>? = null
) {

    override fun toString(): String {
        // The string takes precedence, and an array is joined with ", ", so ["a","b"] gives "a,
        // b". When both are null the result is "".
        return string ?: array?.joinToString(", ") ?: ""
    }

    fun isNullOrEmpty(): Boolean {
        return string.isNullOrEmpty() && array.isNullOrEmpty()
    }

    companion object {
        val gsonTypeadapter = object : TypeAdapter<StringOrArray>() {
            override fun write(writer: JsonWriter?, data: StringOrArray?) {
                // Only the string form is written, so an array-only instance is written as JSON
                // null.
                writer?.value(data?.string)
            }

            override fun read(reader: JsonReader?): StringOrArray {
                // The path is read before parsing because parsing advances the reader past the
                // value.
                val path = reader?.path
                return try {
                    val jSonElement = JsonParser.parseReader(reader)

                    if (jSonElement.isJsonArray) {
                        val arr = jSonElement.asJsonArray
                        // Numbers and booleans convert to strings, while objects, arrays and nulls
                        // are dropped, so ["a", 1, {}] gives ["a", "1"].
                        return StringOrArray(null, arr.mapNotNull {
                            try {
                                return@mapNotNull it.asString
                            } catch (e: Throwable) {
                                // skip elements that are not strings
                            }
                            null
                        }
                            .let {
                                ArrayList(it)
                            })
                    }
                    // as string or null(an instance can't hold both values)
                    runCatching { StringOrArray(jSonElement?.asString, null) }.getOrElse { StringOrArray(null, null) }

                } catch (e: Exception) {
                    // A malformed value becomes an empty instance instead of failing the whole
                    // document.
                    Logger.w("Expected string or array but got something else on path: $path ")
                    return StringOrArray(null, null)
                }

            }
        }
    }
}
