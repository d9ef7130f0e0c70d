package com.pritelio.sdk.bl.core.server.models

import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.HashMap

/**
 * Represents a message for setup of a new Add Device
 *
 * @param id the id of the message.
 * @param status status of the message.
 * @param walletId wallet id of the add device.
 * @param srcDevice device id of the source device.
 * @param dstDevice device id of the destination device.
 * @param algorithms new algorithms which should be introduced to the newly added device.
 */
data class AddDeviceSetupMessage(
    @SerializedName("id")
    val id: String? = null,

    @SerializedName("walletId")
    val walletId: String? = null,

    @SerializedName("status")
    val status: AddDeviceSetupStatus? = null,

    @SerializedName("dstDevice")
    val dstDevice: String,

    @SerializedName("srcDevice")
    val srcDevice: String? = null,

    @SerializedName("algorithms")
    val algorithms: ArrayList<String>? = null,


    @SerializedName("newKeys")
    val newKeys: HashMap<String, String>? = null
)
