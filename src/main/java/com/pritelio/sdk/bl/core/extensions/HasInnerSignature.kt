package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Reads the hex "signature" claim that sits beside the "payload" it signs.
 */
@Keep
data class HasInnerSignature(
    @SerializedName("signature")
    val signature: String? = null
)
