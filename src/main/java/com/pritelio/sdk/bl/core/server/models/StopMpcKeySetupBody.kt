/*
 * Param with a single field, written as a JSON object whose only key is keyId.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
internal data class StopMpcKeySetupBody(
    @SerializedName(value = "keyId")
    val keyId: String,
)
