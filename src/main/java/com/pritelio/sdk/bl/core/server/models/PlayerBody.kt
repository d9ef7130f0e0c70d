/*
 * Gson body pairing a player id with a csr string; both fields are non-null.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class PlayerBody(
    @SerializedName("playerId") val playerId: String,
    @SerializedName("csr") val csr: String
)
