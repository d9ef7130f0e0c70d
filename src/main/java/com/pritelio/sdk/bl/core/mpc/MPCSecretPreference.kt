/*
 * Persists MPC secret keys through the key storage that SecretKeyIdsProvider exposes, and turns
 * its callback API into suspend calls. setKeys serializes each secret with its auxiliary key to
 * UTF-8 JSON and stores the batch via setSync. Only after that succeeds does it add the ids to the
 * provider's mpcSecretKeyIds set. getKeys loads the bytes for the requested ids and deserializes
 * them back into separate secret and auxiliary maps. getKeysOrNull feeds it the recorded id set,
 * and getKeyOrNull feeds it a single id.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.json.PreferenceSerializer
import com.pritelio.client.preferences.preferences.JsonSerializer
import com.pritelio.sdk.bl.core.storage.SecretKeyIdsProvider
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKey
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.preferences.KeyStorageErrorHandler.KeyStorageError.FAILED_TO_STORE
import com.pritelio.sdk.bl.core.storage.preferences.KeyStorageErrorHandler.KeyStorageError.NO_ERROR
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.text.Charsets

internal class MPCSecretPreference(
    private val secretKeysProvider: SecretKeyIdsProvider,
) {
    /**
     * Reads and writes one MPCSecretKey as a JSON string, with the TypeToken supplying its type.
     */
    private val serializer: PreferenceSerializer<MPCSecretKey> = JsonSerializer(
        object : TypeToken<MPCSecretKey>() {}.type
    )

    /**
     * Suspends until keyStorage.store reports back, then resumes with one result built from the
     * per-key flags.
     */
    private suspend fun setSync(mpcSecretKeys: HashMap<String, ByteArray>) =
        suspendCoroutine { continuation ->
            val keyStorage = secretKeysProvider.keyStorage
            if (keyStorage != null) {
                keyStorage.store(mpcSecretKeys) { result ->
                    var errorCode = NO_ERROR.errorCode
                    // Any false flag marks the whole batch as FAILED_TO_STORE, so one failed key
                    // out of three gives isSuccess false. An empty result map counts as success.
                    result.forEach {
                        if (!it.value) {
                            Logger.e("Failed to store key: ${it.key}")
                            errorCode = FAILED_TO_STORE.errorCode
                        }
                    }
                    val isSuccess = errorCode == NO_ERROR.errorCode
                    continuation.resume(
                        PasswordPreferenceResult(
                            isSuccess,
                            error = PasswordError.from(errorCode)
                        )
                    )
                }
            } else {
                // Without a storage implementation nothing is written, and the result is false
                // with PasswordErrorUnknown.
                Logger.e("Failed to store keys, keyStorage is null")
                continuation.resume(
                    PasswordPreferenceResult(
                        false,
                        PasswordError.PasswordErrorUnknown
                    )
                )
            }
        }

    /**
     * Delegates straight to the storage, and does nothing when keyStorage is null.
     */
    fun contains(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        val keyStorage = secretKeysProvider.keyStorage
        keyStorage?.contains(keyIds, callback)
    }

    suspend fun getKeyOrNull(keyId: String): PasswordPreferenceResult<MPCSecretKeys> {
        return getKeys(hashSetOf(keyId))
    }

    /**
     * Resumes with an error for an empty id set or for missing storage. A completed load passes no
     * error, so callers must inspect the returned maps.
     */
    suspend fun getKeys(
        keyIds: Set<String>
    ) = suspendCoroutine { continuation ->
        if (keyIds.isEmpty()) {
            Logger.e("Failed to load keys, ${PasswordError.MissingKeyIds}")
            continuation.resume(
                PasswordPreferenceResult(
                    MPCSecretKeys(),
                    error = PasswordError.MissingKeyIds
                )
            )
        } else {
            val keyStorage = secretKeysProvider.keyStorage
            if (keyStorage != null) {
                keyStorage.load(keyIds) { result ->
                    val keyMap = HashMap<String, ByteArray>()
                    val auxiliaryKeys = HashMap<String, ByteArray>()
                    val keys = MPCSecretKeys(mpcSecretKeys = keyMap, auxiliaryKeys = auxiliaryKeys)
                    keyIds.forEach { keyId ->
                        val encryptedData = result[keyId]
                        // Missing or zero data gives the id empty ByteArray entries in both maps,
                        // while undecodable JSON leaves the id out of both. For example, ids a and
                        // b with a absent and b corrupt yield only a: [] in each map.
                        if (encryptedData?.isZeroBytes() == false) {
                            runCatching {
                                val data = String(encryptedData, Charsets.UTF_8)
                                val key: MPCSecretKey = serializer.deserialize(data)
                                // A null secret or auxiliaryKey in the stored JSON leaves that map
                                // without the id.
                                key.secret?.let { keyMap[keyId] = it }
                                key.auxiliaryKey?.let { auxiliaryKeys[keyId] = it }
                            }.onFailure {
                                Logger.i("Unable to deserialize value, key: $keyId")
                            }
                        } else {
                            Logger.e("Failed to load key: $keyId")
                            keyMap[keyId] = ByteArray(0)
                            auxiliaryKeys[keyId] = ByteArray(0)
                        }
                    }
                    continuation.resume(
                        PasswordPreferenceResult(
                            result = keys
                        )
                    )
                }
            } else {
                Logger.e("Failed to load key, keyStorage is null")
                continuation.resume(
                    PasswordPreferenceResult(
                        MPCSecretKeys(),
                        PasswordError.MissingKeyStorageImplementation
                    )
                )
            }
        }
    }

    /**
     * Loads every id recorded by setKeys, and an empty recorded set resolves to the MissingKeyIds
     * error.
     */
    suspend fun getKeysOrNull(): PasswordPreferenceResult<MPCSecretKeys> {
        val accountMpcSecretKeys = secretKeysProvider.mpcSecretKeyIds.value()
        return getKeys(accountMpcSecretKeys)
    }

    fun remove(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        val keyStorage = secretKeysProvider.keyStorage
        keyStorage?.remove(
            keyIds,
            callback
        )
    }

    suspend fun setKeys(
        keys: MPCSecretKeys
    ): PasswordPreferenceResult<Boolean> {
        val mpcSecretKeys: Map<String, ByteArray> = keys.mpcSecretKeys
        val auxiliaryKeys: MutableMap<String, ByteArray> = keys.auxiliaryKeys

        val mpcSecretDataMap: HashMap<String, ByteArray> = HashMap()
        // Each secret is paired with the auxiliary key of the same id, or with null. Auxiliary
        // entries whose id has no secret are not written.
        for (entry: Map.Entry<String, ByteArray> in mpcSecretKeys.entries) {
            mpcSecretDataMap[entry.key] =
                serializer.serialize(
                    MPCSecretKey(
                        entry.key,
                        entry.value,
                        auxiliaryKeys[entry.key]
                    )
                ).toByteArray(Charsets.UTF_8)
        }
        val addResult = setSync(mpcSecretDataMap)

        // Ids are recorded only after the store succeeds, so a failed batch leaves mpcSecretKeyIds
        // unchanged.
        if (addResult.result == true) {
            Logger.i("Successfully saved keys. Saving key Ids")
            // Merges the new ids into the existing set read from the provider, and duplicates
            // collapse; the merged set is then written back.
            val keyIds = secretKeysProvider.mpcSecretKeyIds.value().apply {
                addAll(keys.mpcSecretKeys.keys)
            }

            secretKeysProvider.mpcSecretKeyIds.set(keyIds)
        }
        return addResult
    }
}
