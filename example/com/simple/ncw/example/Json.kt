package com.simple.ncw.example

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/** JSON of the calls file and of what the example prints. */
object Json {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()

    fun write(value: Any?): String = if (value is ByteArray) "<${value.size} bytes>" else gson.toJson(value)

    fun readObject(text: String): Map<String, Any?> = gson.fromJson(text, object : TypeToken<Map<String, Any?>>() {}.type)
}
