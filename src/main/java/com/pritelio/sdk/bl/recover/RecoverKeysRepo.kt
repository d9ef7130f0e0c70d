/*
 * Restores MPC keys for one device from a passphrase and reports the outcome through the
 * completion callback. It checks the stored backup keys and loads the player keychain items, using
 * the device id as the storage password. It then builds a native bridge or reuses the cached one,
 * runs the recovery synchronously and destroys the bridge. The bridge lives in shared object
 * state, so one injected through setNativeBridge serves the next call and is released after it.
 * Thrown exceptions become an UnexpectedError result.
 */
package com.pritelio.sdk.bl.recover

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.core.mpc.MPCNativeBridge
import com.pritelio.sdk.bl.core.mpc.keychainprovider.EnrollingPlayerKeychainItemsProvider
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCRecoveryError
import com.pritelio.sdk.bl.welcome.MPCRecoveryResult
import com.pritelio.sdk.bl.welcome.MPCRepo
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

internal object RecoverKeysRepo: CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    private var job = Job()

    //region properties
    private var nativeBridge: MPCNativeBridge? = null
    //endregion

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun setNativeBridge(nativeBridge: MPCNativeBridge) {
        RecoverKeysRepo.nativeBridge = nativeBridge
    }

    /**
     * Native references are released before the field is cleared, so the next recovery builds a
     * fresh bridge.
     */
    private fun clearNativeBridge(): Unit {
        nativeBridge?.destroyRefs()
        nativeBridge = null
    }

    fun recoverKeys(context: Context, deviceId: String, passphrase: CharArray, completion: (MPCRecoveryResult) -> Unit) {
        try {
            Logger.i("$deviceId - recovering keys")
            val storage = StorageManager.get(context, deviceId)
            // Starts as success, and each failing step overwrites it. The local helpers read and
            // write it, so it always holds the outcome so far.
            var recovered = MPCRecoveryResult(true)
            val repo = MPCRepo(context, storage.deviceId, EnrollingPlayerKeychainItemsProvider())
            fun reportFailure(result: MPCRecoveryResult) {
                val errorMsg = result.error?.errorString
                Logger.e("$deviceId - failed to recover keys :${result.error}, $errorMsg")
                completion(result)
            }
            // Loads the player keychain items; on a missing key marks the recovery as failed and returns null
            fun loadKeychainItems(storagePassword: CharArray, storage: StorageManager): HashMap<String, MPCSecretKeys>? {
                // Skips loading when an earlier step has already recorded a failure.
                if (!recovered.success) {
                    return null
                }
                return EnrollingPlayerKeychainItemsProvider().get(
                        context,
                        storagePassword,
                        storage
                ) {
                    // nothing to do here
                }.takeUnless { it.isNullOrEmpty() } ?: run {
                    // An empty map counts as missing keys, just as null does.
                    recovered = MPCRecoveryResult(false, MPCRecoveryError.MissingPlayerKey)
                    null
                }
            }
            // With no backup keys there is nothing to recover, so this fails with MissingBackupKey
            // before the keychain is touched.
            if (storage.backUpKeys.value().isEmpty()) {
                recovered = MPCRecoveryResult(false, MPCRecoveryError.MissingBackupKey)
                reportFailure(recovered)
                return
            }
            // The same device-derived password unlocks the keychain items and is passed to the
            // bridge.
            val storagePassword = deviceId.toCharArray()
            val loadedKeychainItems = loadKeychainItems(storagePassword, storage)
            if (loadedKeychainItems == null) {
                reportFailure(recovered)
                return
            }

            // A cached bridge is returned as is, and these arguments are then ignored.
            val nativeBridge = getOrCreateNativeBridge(context, deviceId, storagePassword, loadedKeychainItems)
            // runBlocking holds the calling thread until recoverMPCKeys returns, so completion
            // runs on the caller's thread.
            runBlocking {
                recovered = repo.recoverMPCKeys(passphrase, nativeBridge)
            }
            // This runs whether the recovery succeeded or not, before the result is reported.
            clearNativeBridge()
            if (recovered.success) {
                Logger.i("${storage.deviceId} - completed recover passphrase")
                completion(recovered)
            } else {
                reportFailure(recovered)
            }

        } catch (ex: Throwable) {
            // Releases and drops the cached bridge so a later call does not reuse it.
            nativeBridge?.destroyRefs()
            nativeBridge = null
            Logger.e(ex, "$deviceId - failed to recover keys")
            // Any Throwable from the steps above is reported here instead of being rethrown.
            completion(MPCRecoveryResult(false, MPCRecoveryError.UnexpectedError("failed to recover keys")))
        }
    }

    /**
     * The elvis operator returns the cached bridge unchanged, and only a newly created bridge is
     * stored through also.
     */
    private fun getOrCreateNativeBridge(
      context: Context,
      deviceId: String,
      storagePassword: CharArray,
      loadedKeychainItems: HashMap<String, MPCSecretKeys>,
    ) = nativeBridge ?: MPCNativeBridge(
        context,
        deviceId,
        storagePassword,
        loadedKeychainItems
    ).also {
        nativeBridge = it
    }
}
