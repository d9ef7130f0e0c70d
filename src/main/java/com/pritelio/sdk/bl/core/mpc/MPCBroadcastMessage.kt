package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

/**
 * Gson envelope for a broadcast payload; ack defaults to true and poll to false.
 */
data class MPCBroadcastMessage(
    @SerializedName("msg")
    val msg: PayloadResponse,
    @SerializedName("ack")
    val ack: Boolean = true,
    @SerializedName("poll")
    val poll: Boolean = false
)
