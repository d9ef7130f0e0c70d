/*
 * Captures a reified generic Type or TypeToken through an anonymous TypeToken subclass, and trims
 * trailing text from strings that start as a JSON object.
 */
package com.pritelio.client.preferences.preferences

import com.pritelio.logger.Logger
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

inline fun <reified T> T.type(): Type = object : TypeToken<T>() {}.type

inline fun <reified T> T.typeToken(): TypeToken<T> = object : TypeToken<T>() {}

// Drops anything after the last closing brace of a JSON object.
fun String.validJsonString(): String {
    // For example, {"a":1}xx is 9 chars with its last brace at index 6, so the result is {"a":1}.
    // A string with no closing brace becomes empty.
    return if (startsWith("{") && lastIndexOf("}") != count() - 1) {
        Logger.w("value.count:" + count() + ", lastIndexOf}:" + lastIndexOf("}"))
        val validJson = substring(0, lastIndexOf("}") + 1).trim()
        Logger.w("validJson.count:" + validJson.count())
        validJson
    } else this
}
