/*
 * Loads stored MPC secret keys, either through get or for a chosen set of ids through getKeys.
 * Both run the storage read inside runBlocking, which blocks the calling thread until it finishes.
 * Both then share toKeysMap to turn the result into a map keyed by the storage manager's keyId.
 * getCMPData is not overridden, so the interface defaults apply.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.runBlocking

internal class ExistingKeysKeychainItemProvider : KeychainItemsProvider, CMPAuxiliaryKeysKeychainItemsProvider {
    fun PasswordPreferenceResult<MPCSecretKeys>.toKeysMap(
        onError: (error: PasswordError) -> Unit,
        storageManager: StorageManager
    ): HashMap<String, MPCSecretKeys>? {
        // An error wins over any result: onError is called and null is returned, so a caller never
        // gets both.
        error?.apply {
            onError(this)
            return null
        }
        // A null result without an error becomes an empty MPCSecretKeys, so the map is not null
        // whenever no error occurred.
        return hashMapOf(
            storageManager.keyId to (this.result ?: MPCSecretKeys())
        )
    }

    override fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        extraParams: HashMap<String, out Any>?,
        onError: (PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>? {
        Logger.i("${storageManager.deviceId} - using existing keys")
        return runBlocking { storageManager.mpcSecret.getKeysOrNull() }.toKeysMap(onError, storageManager)
    }

    fun getKeys(
        storageManager: StorageManager,
        keyIds: Set<String>,
        onError: (PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>? {
        Logger.i("${storageManager.deviceId} - getKeys by ids: $keyIds")
        // Whatever ids are requested, the map holds one entry, under storageManager.keyId.
        return runBlocking { storageManager.mpcSecret.getKeys(keyIds) }.toKeysMap(onError, storageManager)
    }
}
