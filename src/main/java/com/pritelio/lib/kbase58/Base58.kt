/*
 * Encodes bytes by repeatedly dividing their unsigned big-integer value by 58, collecting digits
 * least significant first and then reversing them.
 */
package com.pritelio.lib.kbase58

import java.math.BigInteger

private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
private val BASE = BigInteger.valueOf(58)

/**
 * Base58 with the Bitcoin alphabet; each leading zero byte is written as '1'.
 */
fun ByteArray.encodeToBase58String(): String {
    val encoded = StringBuilder()
    var number = BigInteger(1, this)
    while (number.signum() > 0) {
        val (quotient, remainder) = number.divideAndRemainder(BASE)
        encoded.append(ALPHABET[remainder.toInt()])
        number = quotient
    }
    // Leading zero bytes add nothing to the number, so each one is kept as '1'; for example, [0,
    // 0, 1] gives "2", then "211", and after reversing "112".
    repeat(takeWhile { it == 0.toByte() }.size) { encoded.append(ALPHABET[0]) }
    return encoded.reverse().toString()
}
