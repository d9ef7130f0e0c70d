/*
 * Holds one param of MPCAddDeviceRequest; all three fields are required non-null values,
 * serialized by Gson under the names shown.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

@Keep
data class MPCAddDeviceRequestBody(
    @SerializedName("algorithms")
    val algorithms: ArrayList<String>,

    @SerializedName("requestId")
    val requestId: String,

    @SerializedName("srcDeviceId")
    val srcDeviceId: String
)
