/*
 * Gives the shared shape of the server calls shown here: a method name, a headers map and a params
 * list, which Gson writes under the keys method, headers and params. Subclasses only fix the
 * method and the params element type.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
abstract class Request(
    @SerializedName(value = "method") val method: String,
    @SerializedName(value = "headers") val headers: HashMap<String, Any>,
    @SerializedName(value = "params") var params: List<Any>? = mutableListOf()
) {
    /**
     * Convert request to json
     * @returns json string or null
     */
    fun toJson(gson: Gson): String? {
        // Any Throwable from Gson is logged and turned into null, so callers must check for null
        // before sending.
        return try {
            gson.toJson(this)
        } catch (e: Throwable) {
            Logger.e("Failed to convert request to json", e)
            null
        }
    }

    override fun toString(): String {
        return "Request(method='$method', headers=$headers, params=$params)"
    }
}
