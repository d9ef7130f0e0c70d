/*
 * Gson body with the same algorithms list as MPCSetupRequestBody plus a requestId string; both
 * fields are required.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

@Keep
data class ProvisionAddDeviceSetupRequestBody(
    @SerializedName("algorithms") val algorithms: ArrayList<String>,
    @SerializedName("requestId") val requestId: String)
