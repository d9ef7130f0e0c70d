/*
 * Byte and hex helpers: hex encoding and decoding, SHA-256 of a string, UTF-8 conversion between
 * char and byte arrays, and zeroing or random filling of buffers. The zeroing and filling helpers
 * change the array they are given instead of making a copy.
 */
package com.pritelio.client.preferences.base

import com.pritelio.logger.Logger
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

val hexChars: CharArray = "0123456789abcdef".toCharArray()
private const val BYTE_MASK = 0xFF

fun ByteArray.toPaddedHexString(): String {
    val str = StringBuilder(this.size * 2)
    this.forEach { byte ->
        str.append(String.format("%02x", byte))
    }
    return str.toString()
}

fun String.fromHexString(): ByteArray {
    return if (this.length % 2 != 0) {
        throw IllegalArgumentException("Must have an even length")
    } else {
        // Example: "0aff" gives [10, -1]; a non-hex pair throws NumberFormatException.
        return this.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}

fun ByteArray?.isNotZeroBytes(): Boolean = !this.isZeroBytes()

fun ByteArray.nullify() {
    this.indices.forEach { index -> this[index] = 0 }
}

@JvmName("nullifyNullable")
fun nullify(data: ByteArray?) {
    data?.nullify()
}

fun String.sha256Hash(): String {
    val digest = try {
        MessageDigest.getInstance("SHA-256")
    } catch (nsae: NoSuchAlgorithmException) {
        Logger.w("failed to create a sha", nsae)
        null
    }
    digest?.reset()
    // Without a SHA-256 provider this returns the hex of an empty array, which is an empty string.
    return digest?.digest(this.toByteArray())?.toPaddedHexString() ?: byteArrayOf().toPaddedHexString()
}

// turn a char array into UTF-8 bytes
fun CharArray.toBytes(): ByteArray {
    val originalByteArray = StandardCharsets.UTF_8.encode(CharBuffer.wrap(this))
    val byteArray = originalByteArray.array()
    // The encoder's backing array can be longer than its output, so it is trimmed to limit.
    return byteArray.copyOf(originalByteArray.limit())
}

// turn UTF-8 bytes into a char array
fun ByteArray.toChars(): CharArray {
    val originalCharArray = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(this))
    val charArray = originalCharArray.array()
    return charArray.copyOf(originalCharArray.limit())
}

fun ByteArray.toHexString(): String {
    val result = CharArray(this.size * 2)
    this.forEachIndexed { i, b ->
        val v = BYTE_MASK and b.toInt()
        // Masking first keeps v in 0..255, so 0x3C gives '3' and then 'c'.
        result[i * 2] = hexChars[v.ushr(4)]
        result[i * 2 + 1] = hexChars[v and 0x0f]
    }
    return result.joinToString("")
}

/**
 * Null and empty arrays both count as all zeros.
 */
fun ByteArray?.isZeroBytes(): Boolean = this?.all { it.toInt() == 0x00 } ?: true

fun ByteArray.withRandomBytes(): ByteArray {
    SecureRandom().nextBytes(this)
    return this
}

fun ByteArray.zeroBytes(): ByteArray {
    this.indices.forEach { index -> this[index] = 0 }
    return this
}

fun ByteArray?.isNullOrEmpty(): Boolean = this == null || this.isEmpty()
