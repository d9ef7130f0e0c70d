/*
 * Wraps a string payload or an error; metadata exposes only the payload.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioError

@Keep
data class KeyData(
    val data: String? = null,
    var error: PritelioError? = null
) {

    fun getMetadata() = mapOf(
        Pair("data", data),
    )
}
