/*
 * Holds a nullable success flag and a nullable keyState list of GetAllKeysResponse entries.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

internal data class SendMPCPublicKeysResponse(
    @SerializedName("success")
    val success: Boolean? = null,
    @SerializedName("keyState")
    val keyState: List<GetAllKeysResponse>? = null,
)
