/*
 * Gson response model for player enrollment, holding a success flag and a certificate that are
 * each nullable.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class EnrollPlayerResponse(
    @SerializedName("success")
    val success: Boolean? = null,
    @SerializedName("cert")
    val cert: String? = null
)
