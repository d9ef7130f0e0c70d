/*
 * Acts as a do-nothing provider: it loads no keychain items and never produces CMP data.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys

internal class EmptyKeychainItemsProvider : KeychainItemsProvider, CMPAuxiliaryKeysKeychainItemsProvider
{
    override fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        extraParams: HashMap<String, out Any>?,
        onError: (PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys> {
        // Unlike the other providers, which return null on failure, this returns an empty map that
        // is not null.
        return hashMapOf()
    }

    // Overrides the interface default, so no native bridge is created and no auxiliary-key lookup
    // happens.
    override fun getCMPData(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        keyId: String,
        privateKeyData: ByteArray,
        loadedKeychainItems: HashMap<String, MPCSecretKeys>,
    ): ByteArray? = null
}
