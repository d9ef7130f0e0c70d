/*
 * Fills a byte array in place with SecureRandom bytes and returns that same array.
 */
@file:JvmName("BackupSettingsKt")

package com.pritelio.sdk.bl

import java.security.SecureRandom

fun ByteArray.withRandomBytes() = this.apply {
    SecureRandom().nextBytes(this)
}
