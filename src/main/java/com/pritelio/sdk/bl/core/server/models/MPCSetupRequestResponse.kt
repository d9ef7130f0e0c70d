/*
 * Gson model whose single status field maps string keys to string values.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

import java.util.HashMap

data class MPCSetupRequestResponse(
    @SerializedName("status") val status: HashMap<String, String>
)
