/*
 * Gson body that reports the SDK version string joined with dots, the MPC protocol version and the
 * physical device id. Each default is read anew whenever an instance is built without that
 * argument.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.main.SettingsRepo
import com.google.gson.annotations.SerializedName

@Keep
data class ClientVersionBody(
    @SerializedName("sdkVersion")
    val sdkVersion: String = SettingsRepo.getVersionString("."),
    @SerializedName("mpcVersion")
    val mpcVersion: Long = MPC_PROTOCOL_VERSION,
    @SerializedName("physicalDeviceId")
    val physicalDeviceId: String = MultiDeviceManager.getInstance().physicalDeviceId
)
