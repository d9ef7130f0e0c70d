/*
 * Small character helpers: reading one hex digit as its numeric value, overwriting a char buffer
 * in place, and copying an Editable's text out into a new CharArray.
 */
package com.pritelio.client.extensions

import android.text.Editable

fun Char.hexToByte(): Byte {
    // For example, 'c' maps to 12; any char outside 0-9, A-F and a-f throws.
    return when (this) {
        in '0'..'9' -> {
            (this.code - '0'.code).toByte()
        }
        in 'A'..'F' -> {
            (this.code - 'A'.code + 10).toByte()
        }
        in 'a'..'f' -> {
            (this.code - 'a'.code + 10).toByte()
        }
        else -> {
            throw RuntimeException("invalid hex string")
        }
    }
}

fun CharArray.nullify() {
    // Every slot becomes a space, so the buffer no longer holds its earlier characters.
    this.fill(' ')
}

fun Editable.getCharArray(): CharArray {
    val result = CharArray(this.length)
    this.getChars(0, this.length, result, 0)
    return result
}
