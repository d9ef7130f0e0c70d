/*
 * Gson model for a response body: a key id that defaults to empty, plus an optional transaction id
 * and reason.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

data class Payload(
    @SerializedName("keyId")
    val keyId: String = "",
    @SerializedName("txId")
    val txId: String? = null,
    @SerializedName("reason")
    val reason: String? = null,
)
