/*
 * Builds random passphrases by Base58-encoding bytes drawn from a new SecureRandom instance.
 */
package com.pritelio.sdk.bl

import com.pritelio.lib.kbase58.encodeToBase58String
import java.security.SecureRandom

internal class BackupSettings {
    companion object {
        fun generateRandomPassPhrase(): CharArray = getSecureRandom().encodeToBase58String().toCharArray()

        /**
         * Size defaults to 16 bytes, and each call creates its own SecureRandom.
         */
        fun getSecureRandom(size: Int = 16): ByteArray = with(SecureRandom()) {
            ByteArray(size).also {
                nextBytes(it)
            }
        }
    }
}
