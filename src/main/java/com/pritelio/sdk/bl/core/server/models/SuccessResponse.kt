/*
 * Minimal reply that holds only a nullable success flag under the success key.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

internal data class SuccessResponse(
    @SerializedName("success")
    val success: Boolean? = null
)
