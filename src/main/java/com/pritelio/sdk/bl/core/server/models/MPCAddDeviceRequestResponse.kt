/*
 * Gson target for an add-device reply: a nullable map of string status entries.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

import java.util.HashMap

data class MPCAddDeviceRequestResponse(
    @SerializedName("status")
    val status: HashMap<String, String>? = null
)
