/*
 * Supplies keychain items from the "EnrollingPlayer" entry in storage, read with the PIN. get
 * returns a single-entry map keyed by the storage manager's keyId, or null when the entry is
 * absent, has a read error, has no value or holds all zero bytes. CMP data is never produced.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger

internal class EnrollingPlayerKeychainItemsProvider : KeychainItemsProvider, CMPAuxiliaryKeysKeychainItemsProvider {

    override fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        extraParams: HashMap<String, out Any>?,
        onError: (PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>? {
        return if (storageManager.enrollingPlayer.containsKey("EnrollingPlayer")) {
            val result =
                storageManager.enrollingPlayer.value("EnrollingPlayer", pinCode)
            // All three checks must pass. An all-zero value is treated like a missing one.
            if (result.error == null && result.result != null && !result.result.isZeroBytes()) {
                Logger.i("${storageManager.deviceId} - using enrolling player")
                // The first argument is an empty map and the second is the stored value.
                hashMapOf(storageManager.keyId to MPCSecretKeys(hashMapOf(), result.result))
            } else {
                Logger.w("${storageManager.deviceId} - enrolling player key value not found")
                // onError runs only when the read reported an error. A missing or all-zero value
                // without an error only logs the warning and returns null.
                result.error?.let(onError)
                null
            }
        } else {
            Logger.w("${storageManager.deviceId} - enrolling player key not found in storage")
            null
        }
    }

    /**
     * Overrides the default, so this provider never builds a CMP payload.
     */
    override fun getCMPData(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        keyId: String,
        privateKeyData: ByteArray,
        loadedKeychainItems: HashMap<String, MPCSecretKeys>,
    ): ByteArray? = null

}
