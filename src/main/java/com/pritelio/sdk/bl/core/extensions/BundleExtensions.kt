package com.pritelio.sdk.bl.core.extensions

import android.os.Bundle
import java.io.Serializable

/**
 * Puts a value under the put method of its type; null is put as a null String.
 */
fun Bundle.put(key: String, value: Any?) {
    when (value) {
        null -> putString(key, null)
        is String -> putString(key, value)
        is Serializable -> putSerializable(key, value)
        else -> throw IllegalArgumentException("unsupported bundle value for $key: ${value.javaClass}")
    }
}
