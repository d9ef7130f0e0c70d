/*
 * Sets up the base password crypto preference with a chosen block mode and padding, CBC with PKCS7
 * unless given. The part returned by getPart2 lives only in a process-wide MemoryPreference, so it
 * is gone when the process ends.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import android.security.keystore.KeyProperties
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference

open class MemoryPasswordCryptoPreference(
    context: Context, group: String, key: String, private val blockMode: String = KeyProperties.BLOCK_MODE_CBC,
    private val encryptionPadding: String = KeyProperties.ENCRYPTION_PADDING_PKCS7
) : PasswordCryptoPreference(
    context, group, key, {}
) {
    // Kept as a field because a plain constructor parameter cannot be reached from getPart2.
    private val group = group

    override fun getBlockMode(): String = blockMode

    override fun getEncryptionPadding(): String = encryptionPadding

    override fun getPart2(keyId: String): Preference<ByteArray> {
        return MemoryPreference(keyId, group, byteArrayOf())
    }
}
