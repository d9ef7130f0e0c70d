package com.pritelio.sdk.bl.core.server.models

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.google.gson.annotations.SerializedName

/**
 * The response sent from the server after the broadcast message sent from the originator.
 *
 * @param success whether the broadcast was successful or not
 * @param response the response sent from the server.
 */
data class BroadcastMPCMessageResponse(
    @SerializedName("success")
    val success: Boolean? = null,

    @SerializedName("response")
    val response: MPCMessage? = null
)
