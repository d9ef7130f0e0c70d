/*
 * Gson payload of a device id and an environment, both empty by default.
 */
package com.pritelio.sdk.bl.useraction

import com.google.gson.annotations.SerializedName

data class EnvironmentData(
    @SerializedName("deviceId")
    val deviceId : String = "",
    @SerializedName("env")
    val env : String = ""
)
