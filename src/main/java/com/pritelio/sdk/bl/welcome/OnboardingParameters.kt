/*
 * Keeps one process-wide list of backup MPC keys in memory, mirrors it to per-device storage, and
 * builds the key data to back up. setBackUpPair fills the memory list and saves it through
 * StorageManager. getPublicBackupPairs and getBackupInfo read from memory only when that list is
 * non-empty and allowToUseBackupPairFromMemory is true; otherwise they read the stored pair.
 * getBackupInfo swaps in CMP data from a CMPAuxiliaryKeysKeychainItemsProvider where one is given,
 * and otherwise uses the key's own secret. resetBackUpPair turns the memory path back on and drops
 * the list.
 */
package com.pritelio.sdk.bl.welcome

import android.content.Context
import androidx.annotation.Keep
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.nullify
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.keychainprovider.CMPAuxiliaryKeysKeychainItemsProvider
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking

@Keep
class OnboardingParameters private constructor() {
    /**
     * When false, both readers go to storage even if the memory list still holds keys.
     */
    var allowToUseBackupPairFromMemory: Boolean = true
    /**
     * getPublicBackupPairs returns this list object itself, so a caller keeps the same list until
     * set or reset assigns a new one.
     */
    private var backupPair: ArrayList<MPCKey> = ArrayList()

    fun resetBackUpPair(deviceId: String) {
        Logger.i("$deviceId - reset backup pair")
        allowToUseBackupPairFromMemory = true
        // The old MPCKey objects may still be held through lists handed out earlier, so their
        // private data is passed to nullify before the list is dropped.
        backupPair.forEach {
            nullify(it.privateKeyData)
        }
        backupPair = ArrayList()
    }

    fun setBackUpPair(context: Context, deviceId: String, backupPair: ArrayList<MPCKey>) {
        // The caller's keys are copied into a new list, so later edits to the argument do not
        // change the memory copy; storage is given the argument itself.
        this.backupPair = ArrayList()
        this.backupPair.addAll(backupPair)
        StorageManager.get(context, deviceId).setBackupPair(backupPair)
    }

    fun getPublicBackupPairs(context: Context, deviceId: String): List<MPCKey>? {
        return if (backupPair.isNotEmpty() && allowToUseBackupPairFromMemory) {
            Logger.i("$deviceId - got pairs from memory")
            backupPair
        } else {
            val storageManager =
                StorageManager.get(context, deviceId)
            // This may be null, which is why the return type is nullable.
            val recoveredBackupPair = storageManager.backUpPair.value()
            Logger.i("$deviceId - got pairs from storage")
            recoveredBackupPair
        }
    }

    suspend fun getBackupInfo(
        context: Context,
        deviceId: String,
        keychainItemsProvider: KeychainItemsProvider,
        keyIdsToBackup: HashSet<String>,
    ): PasswordPreferenceResult<ArrayList<MPCKey>> {
        // The device ID is used as the password when reading keychain data.
        val password = deviceId.toCharArray()
        if (backupPair.isNotEmpty() && allowToUseBackupPairFromMemory) {
            Logger.i("$deviceId - got pair from memory")
            val finalBackupPair = ArrayList<MPCKey>()
            val storageManager =
                StorageManager.get(context, deviceId)
            // As on the storage path, an empty keyIdsToBackup means every key.
            backupPair.filter { keyIdsToBackup.isEmpty() || keyIdsToBackup.contains(it.transaction) }.forEach {
                // Only CMP-algorithm keys get new key data; the rest are added as they are, with
                // their original private data.
                val isCmpData = SignatureAlgorithm.fromAlgorithm(it.algorithm).isCMPAlgorithm()
                if (isCmpData) {
                    // Other providers yield null here, so the code falls back to the key's own
                    // private data.
                    var keyDataToBackUp = if (keychainItemsProvider is CMPAuxiliaryKeysKeychainItemsProvider) {
                        keychainItemsProvider.getCMPData(
                            context,
                            password,
                            storageManager,
                            it,
                        )
                    } else {
                        null
                    }
                    if (keyDataToBackUp == null) {
                        keyDataToBackUp = it.privateKeyData
                    }
                    Logger.i("$deviceId - keyData to backup length:" + keyDataToBackUp.size)
                    finalBackupPair.add(MPCKey(it.transaction, keyDataToBackUp, it.publicKey, it.algorithm))
                } else {
                    finalBackupPair.add(it)
                }
            }
            return PasswordPreferenceResult(finalBackupPair)
        } else {
            val storageManager =
                StorageManager.get(context, deviceId)
            var recoveredBackupPair = storageManager.backUpPair.value() as List<MPCKey>
            return runBlocking {
                // Starts as a default result; the not-found callback below replaces it with an
                // empty list carrying the reported error.
                val backupError = AtomicReference<PasswordPreferenceResult<ArrayList<MPCKey>>>(
                    PasswordPreferenceResult(),
                )
                val keychainItems =
                    keychainItemsProvider.get(
                        context,
                        password,
                        storageManager,
                    ) {
                        Logger.e("$deviceId - needed to get pair from storage, but it wasn't found")
                        backupError.set(PasswordPreferenceResult(ArrayList(), it))
                    }
                // The callback's error is returned first; with no error but no items, the result
                // is MissingKey with an empty list.
                if (keychainItems == null || keychainItems.isEmpty() || backupError.get().error != null) {
                    var error: PasswordPreferenceResult<ArrayList<MPCKey>> = backupError.get()
                    if (error.error == null) {
                        Logger.e("$deviceId - There are no keys in the storage")
                        error = PasswordPreferenceResult(
                            ArrayList(),
                            PasswordError.MissingKey,
                        )
                    }
                    return@runBlocking error
                }
                Logger.i("$deviceId - recovered pair")
                // Every secret is looked up by transaction in the first keychain entry only; any
                // other entries are ignored.
                val keyData = keychainItems.entries.first().value
                val finalBackupPair = ArrayList<MPCKey>()
                // An empty set keeps every stored key.
                if (keyIdsToBackup.isNotEmpty()) {
                    recoveredBackupPair =
                        recoveredBackupPair.filter { keyIdsToBackup.contains(it.transaction) }
                }
                for (entry in recoveredBackupPair) {
                    val secretKey = keyData.mpcSecretKeys[entry.transaction]
                    // One missing or all-zero secret fails the whole call: with three keys and the
                    // second one absent, the result is an empty list plus MissingKey, with no
                    // partial backup.
                    if (secretKey == null || secretKey.isZeroBytes()) {
                        return@runBlocking PasswordPreferenceResult<ArrayList<MPCKey>>(
                            ArrayList(),
                            PasswordError.MissingKey,
                        )
                    }
                    // The CMP lookup is given the secret and a one-entry map from
                    // storageManager.keyId to the recovered keychain data.
                    var keyDataToBackUp = if (keychainItemsProvider is CMPAuxiliaryKeysKeychainItemsProvider) {
                        keychainItemsProvider.getCMPData(
                            context,
                            password,
                            storageManager,
                            entry.transaction,
                            secretKey,
                            hashMapOf(storageManager.keyId to keyData),
                        )
                    } else {
                        null
                    }
                    if (keyDataToBackUp == null) {
                        keyDataToBackUp = secretKey
                    }
                    Logger.i("$deviceId - keyData to backup length:" + keyDataToBackUp.size)
                    finalBackupPair.add(
                        MPCKey(
                            entry.transaction,
                            keyDataToBackUp,
                            entry.publicKey,
                            entry.algorithm,
                        ),
                    )
                }
                // A null error marks success; the list holds one rebuilt MPCKey per filtered
                // stored key.
                return@runBlocking PasswordPreferenceResult<ArrayList<MPCKey>>(
                    finalBackupPair,
                    null,
                )
            }
        }
    }

    companion object {
        /**
         * Because the constructor is private, this shared instance is the only holder of the
         * memory list and the flag.
         */
        val instance: OnboardingParameters = OnboardingParameters()
    }
}
