/*
 * Response that carries one requestId string, read from the requestId JSON key.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

internal data class RequestAddDeviceSetupResponse(
    @SerializedName("requestId")
    val requestId: String,
)
