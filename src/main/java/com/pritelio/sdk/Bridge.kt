/*
 * Pairs a bridge type with a version string and flattens both into a string-keyed map.
 */
package com.pritelio.sdk

import androidx.annotation.Keep

@Keep
data class Bridge(
    val type: BridgeType,
    val version: String
) {

    fun toMap(): Map<String, Any> {
        return mapOf(
            "type" to type.descriptor,
            "version" to version
        )
    }
}
