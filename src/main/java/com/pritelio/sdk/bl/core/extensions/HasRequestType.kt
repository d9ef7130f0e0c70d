package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Reads only the "type" of a payload, e.g. a MessageType name.
 */
@Keep
data class HasRequestType(
    @SerializedName("type")
    val requestType: String? = null
)
