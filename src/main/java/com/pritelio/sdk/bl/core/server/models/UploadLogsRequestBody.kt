/*
 * Single-field body holding the log data that UploadLogsRequest sends.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UploadLogsRequestBody(
    @SerializedName("data")
    val data: String,
)
