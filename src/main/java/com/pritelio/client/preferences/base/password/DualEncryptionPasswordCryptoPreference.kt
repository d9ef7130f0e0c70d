/*
 * Stores part 2, the encrypted value, through CryptoPreference instead of ByteArrayPreference.
 * Salt and initial vector storage, key derivation and the cipher are inherited unchanged.
 */
package com.pritelio.client.preferences.base.password

import android.content.Context
import com.pritelio.client.preferences.base.CryptoPreference
import com.pritelio.client.preferences.base.Preference

/**
 * Unlike [PasswordCryptoPreference], [DualEncryptionPasswordCryptoPreference] uses [CryptoPreference] to store part 2 of the data.
 */
class DualEncryptionPasswordCryptoPreference(
    private val context: Context,
    private val group: String,
    key: String,
    onWrongPassword: () -> Unit
) :
    PasswordCryptoPreference(context, group, key, onWrongPassword) {

    /**
     * The key leaves out this instance's key, unlike the salt and vector keys, so it depends only
     * on group and keyId.
     */
    override fun getPart2(keyId: String): Preference<ByteArray> =
        CryptoPreference(context, group, "part2-$keyId")

}
