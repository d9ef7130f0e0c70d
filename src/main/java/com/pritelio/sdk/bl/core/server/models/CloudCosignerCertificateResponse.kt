/*
 * Gson response model for a player id and a certificate, both null when the JSON omits them.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class CloudCosignerCertificateResponse(
    @SerializedName("playerId")
    val playerId: String? = null,
    @SerializedName("cert")
    val cert: String? = null
)
