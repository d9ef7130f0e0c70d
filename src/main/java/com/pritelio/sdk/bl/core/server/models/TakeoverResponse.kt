/*
 * Takeover reply with a request id and key entries. Keys default to an empty list in Kotlin.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class TakeoverResponse(
    @SerializedName("requestId")
    val requestId: String,

    @SerializedName("keys")
    val keys: ArrayList<GetAllKeysResponse> = arrayListOf(),
)
