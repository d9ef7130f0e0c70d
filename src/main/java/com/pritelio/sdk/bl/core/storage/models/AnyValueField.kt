/*
 * Holds a JSON value that may arrive as a number or a string, keeping both a text form and a
 * numeric form. A Gson adapter reads either kind and writes back only the text.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

// Actually can be either a float or string or numeric string.
data class AnyValueField(val string: String = "0.0", val double: Double = 0.0) {
    companion object {
        val gsonTypeadapter = object : TypeAdapter<AnyValueField>() {
            override fun write(out: JsonWriter?, value: AnyValueField?) {
                out?.value(value?.string)
            }

            // Worked cases: 12.5 gives ("12.5", 12.5). The quoted "7" is parsed by nextDouble and
            // gives ("7.0", 7.0), losing the original text. "abc" gives ("abc", 0.0). JSON null
            // gives the defaults ("0.0", 0.0). Any other token, such as true, is logged and yields
            // the defaults.
            override fun read(`in`: JsonReader?): AnyValueField {
                val path = `in`?.path
                if (`in`?.peek() == JsonToken.NULL) return AnyValueField().also { `in`.nextNull() }
                return try {
                    // A string that is not a number stays buffered when nextDouble fails, so
                    // nextString below reads it.
                    val asDouble = try { `in`?.nextDouble() } catch (e: NumberFormatException) { null }
                    if (asDouble != null) {
                        AnyValueField(asDouble.toString(), asDouble)
                    } else {
                        `in`?.nextString()?.let { value ->
                            AnyValueField(value, value.toDoubleOrNull() ?: 0.0)
                        } ?: AnyValueField()
                    }
                } catch (e: Exception) {
                    Logger.w("Expected string or double but got something else on path: $path ")
                    AnyValueField()
                }
            }
        }
    }
}
