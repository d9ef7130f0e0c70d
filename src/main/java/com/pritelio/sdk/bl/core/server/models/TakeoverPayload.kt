/*
 * Holds the public key and expiry that TakeoverRequestBody.sign turns into JSON and signs.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TakeoverPayload(
    @SerializedName("publicKeyPem")
    val publicKeyPem: String,

    @SerializedName("expirationTimestamp")
    var expirationTimestamp: Long,
)
