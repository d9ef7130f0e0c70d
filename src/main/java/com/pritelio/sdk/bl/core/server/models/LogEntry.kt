/*
 * Gson-mapped log record holding a timestamp string, level and message.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class LogEntry(
    @SerializedName("isoTimestamp")
    val isoTimestamp: String? = null,
    @SerializedName("level")
    val level : String? = null,
    @SerializedName("message")
    val message : String? = null
){
    /**
     * Each field is wrapped in single quotes and a null prints as 'null'; the trailing newline
     * puts joined entries one per line.
     */
    override fun toString(): String = "LogEntry('$isoTimestamp' '$level' '$message')\n"
}
