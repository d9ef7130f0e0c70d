/*
 * Describes one event for the report_event call. Every field is optional and defaults to null, and
 * each @SerializedName fixes the JSON key, so renaming a property does not change the wire format.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
internal data class ReportEventBody(
    @SerializedName(value = "type")
    val type: String? = null,
    @SerializedName(value = "message")
    val message: String? = null,
    @SerializedName(value = "code")
    val code: Int? = null,
    @SerializedName(value = "level")
    val level: String? = null,
    @SerializedName(value = "method")
    val method: String? = null,
    @SerializedName(value = "stacktraces")
    val stacktraces: List<String>? = null,
    @SerializedName(value = "logs")
    val logs: List<LogEntry>? = null,
    @SerializedName(value = "metadata")
    val metadata: Map<String, Any>? = null,
) {
    /**
     * Replaces the data-class toString with one field per line. The label reads stacktrace
     * although the JSON key is stacktraces, and a null type prints as type='null'.
     */
    override fun toString(): String {
        return "ReportEventBody(type='$type',\n" +
                " message='$message',\n" +
                " code=$code,\n" +
                " level=$level,\n" +
                " method='$method',\n" +
                " metadata=$metadata,\n" +
                " stacktrace=$stacktraces,\n" +
                " logs=$logs\n" +
                ")"
    }
}
