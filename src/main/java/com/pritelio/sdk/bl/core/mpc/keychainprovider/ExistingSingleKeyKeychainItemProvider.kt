/*
 * Loads one stored MPC secret by the id passed in extraParams and returns it in a single-entry
 * map. Every failure is reported through onError with a null return rather than an exception. The
 * storage read blocks the calling thread.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.server.models.CMPBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger

import java.util.HashMap

import kotlinx.coroutines.runBlocking

class ExistingSingleKeyKeychainItemProvider : KeychainItemsProvider,
    CMPAuxiliaryKeysKeychainItemsProvider {
    companion object {
        const val KEY_ID: String = "keyId"
    }

    override fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        extraParams: HashMap<String, out Any>?,
        onError: (PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>? {
        Logger.i("${storageManager.deviceId} - using existing key")
        // A null extraParams or a missing entry becomes the empty string, which is rejected below
        // as MissingKeyId.
        val keyId = (extraParams?.get(KEY_ID) ?: "") as String
        if (keyId.isEmpty()) {
            onError(PasswordError.MissingKeyId)
            return null
        }
        // runBlocking waits on the current thread for the suspending storage read, so get can stay
        // a plain function as the interface declares it.
        val existingKey: PasswordPreferenceResult<MPCSecretKeys> = runBlocking {
            storageManager.mpcSecret.getKeyOrNull(keyId)
        }
        // A storage error wins over an empty result; MissingKey is reported only when the read
        // succeeded but found nothing.
        if (existingKey.error != null) {
            onError(existingKey.error)
            return null
        } else if (existingKey.result == null) {
            onError(PasswordError.MissingKey)
            return null
        }
        // The single entry is keyed by storageManager.keyId, not by the keyId read from
        // extraParams.
        return hashMapOf(Pair(storageManager.keyId, existingKey.result))
    }
}
