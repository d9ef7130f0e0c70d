/*
 * Lists the bridge kinds; each carries the descriptor string that Bridge.toMap emits.
 */
package com.pritelio.sdk

import androidx.annotation.Keep

@Keep
enum class BridgeType(val descriptor: String) {
    FLUTTER("Flutter"),
    REACT_NATIVE("ReactNative")
}
