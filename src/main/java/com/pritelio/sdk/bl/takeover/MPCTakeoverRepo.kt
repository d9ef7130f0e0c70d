/*
 * Rebuilds full extended keys from MPC key shares, and derives asset keys, through an MPCWrapper
 * that each operation creates and then releases. deriveAssetKey and exportFullKeys both start with
 * createWrapper and end in destroy on every return path: directly in deriveAssetKey, and through
 * finish in exportFullKeys. exportFullKeys walks each key share, recovers the private and public
 * key, and checks the public key against the stored one. It then encodes extended keys with one
 * shared chain code and writes each success or error into the caller's fullKeysMap in place. The
 * wrapper sits in one mutable field, so only one operation can hold it at a time.
 */
package com.pritelio.sdk.bl.takeover

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCTakeoverResult
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.FullKey
import com.pritelio.sdk.keys.KeyData
import java.util.concurrent.atomic.AtomicInteger

/**
 * deviceId only prefixes log lines.
 */
internal class MPCTakeoverRepo(private val deviceId: String) {
    /**
     * Holds the current operation's wrapper; it is null before the first createWrapper and after
     * destroy.
     */
    private var wrapper: MPCWrapper? = null

    /**
     * Used when exportFullKeys throws: it sets the same error on every entry in the map, whatever
     * that entry held before.
     */
    private fun markAllKeysFailed(map: HashMap<String, FullKey>, e: PritelioError) {
        Logger.e("$deviceId - failed exportFullKeys. Error:$e")
        val iterator: Iterator<FullKey> = map.values.iterator()
        while (iterator.hasNext()) {
            iterator.next().error = e
        }
    }

    /**
     * Sets the error only when the map has an entry for keyId, but it always raises the failure
     * count, so exportFullKeys' all-failed check counts the key either way.
     */
    private fun markKeyFailed(
        map: HashMap<String, FullKey>,
        failedCount: AtomicInteger,
        keyId: String,
        e: PritelioError
    ) {
        Logger.e("$deviceId - failed exportFullKey $keyId. Error:$e")
        val fullKey = map[keyId]

        if (fullKey != null) {
            fullKey.error = e
        }
        failedCount.incrementAndGet()
    }

    /**
     * Overwrites the field with a fresh wrapper and returns it; each caller pairs this with
     * destroy.
     */
    fun createWrapper(): MPCWrapper {
        wrapper = MPCWrapper()
        return wrapper!!
    }

    // Releases the native wrapper before handing back the result
    private suspend fun finish(
        success: Boolean,
        error: PritelioError? = null,
        fullKeysSet: Set<FullKey> = hashSetOf()
    ): MPCTakeoverResult {
        destroy()
        return MPCTakeoverResult(success, error, fullKeysSet)
    }

    /**
     * Repeated calls only log, because the field is already null after the first call.
     */
    fun destroy() {
        Logger.i("$deviceId - destroy")
        wrapper?.destroyRefs()
        wrapper = null
    }

    /**
     * Decodes the extended private key into private key, chain code and algorithm, then derives
     * the asset key along the given BIP-44 path and returns it hex-encoded. Any throw, including a
     * failed cast of a decoded entry, becomes FailedToDeriveAssetKey.
     */
    fun deriveAssetKey(extendedPrivateKey: String, bip44DerivationParams: Bip44DerivationParams): KeyData {
        var keyData = KeyData(null, null)
        try {
            val mpcWrapper = createWrapper()
            val decodedKeys = mpcWrapper.getDecodedExtendedPrivateKey(extendedPrivateKey)
            if(decodedKeys == null) {
                // This early return skips the destroy at the end, so the wrapper is released here.
                destroy()
                return KeyData(null, PritelioError.FailedToDeriveAssetKey)
            }
            
            val privateKey = decodedKeys["privateKey"] as ByteArray
            val chainCode = decodedKeys["chainCode"] as ByteArray
            val algorithm = decodedKeys["algorithm"] as Int

            Logger.i("calling getDerivedAssetKey with algorithm: $algorithm")
            val derivedAssetKey = mpcWrapper.getDerivedAssetKey(
                privateKey,
                chainCode,
                algorithm,
                bip44DerivationParams
            )

            keyData = KeyData(derivedAssetKey?.toHexString(), null)
        } catch (t: Throwable) {
            keyData = KeyData(null, PritelioError.FailedToDeriveAssetKey)
        }

        // Reached after both the success path and the catch, so the wrapper is released either
        // way.
        destroy()

        return keyData
    }

    /**
     * The failures are written onto fullKeysMap entries looked up by the same ids as
     * keyShareDataWrappers, and each exported key replaces its entry; the returned set is taken
     * from this map.
     */
    suspend fun exportFullKeys(
        keyShareDataWrappers: HashMap<String, KeyShareDataWrapper>,
        chainCodeHex: String,
        fullKeysMap: HashMap<String, FullKey>
    ): MPCTakeoverResult {
        Logger.i("$deviceId - start exportFullKeys")
        val keyIds = keyShareDataWrappers.keys
        try {
            Logger.i("$deviceId - keyIds: $keyIds")
            val failedCount = AtomicInteger()
            val chainCode = chainCodeHex.fromHexString()
            val mpcWrapper = createWrapper()

            for (item in keyShareDataWrappers) {
                val keyId = item.key
                val keyShareData = item.value
                // Maps the stored algorithm to the index that the wrapper's recovery and encoding
                // calls take.
                val algorithm = SignatureAlgorithm.fromAlgorithm(keyShareData.algorithm).cppAlgorithmIndex

                val recoveredAdditiveMpcKeyResult =
                    mpcWrapper.getRecoveredAdditiveMpcKey(algorithm, keyShareData.mobileKeyShareData, keyShareData.cloudKeyShares.toTypedArray())

                // A null or empty result marks only this key as failed, and the loop moves on to
                // the next key.
                if (recoveredAdditiveMpcKeyResult.isNullOrEmpty()) {
                    Logger.e("$deviceId - Failed to export full key $keyId. recoverAdditiveMpcKeyResult is empty")
                    markKeyFailed(fullKeysMap, failedCount, keyId, PritelioError.FailedToExportKey)
                } else {
                    val recoveredPrivateKey =
                        recoveredAdditiveMpcKeyResult["privateKey"] as ByteArray?
                    val recoveredPublicKey =
                        recoveredAdditiveMpcKeyResult["publicKey"] as ByteArray?

                    if (recoveredPrivateKey == null) {
                        Logger.e("$deviceId - Failed to export full keys. recoveredPrivateKey is null")
                        markKeyFailed(fullKeysMap, failedCount, keyId, PritelioError.FailedToExportKey)
                    } else if (recoveredPublicKey == null) {
                        Logger.e("$deviceId - Failed to export full keys. recoveredPublicKey is null")
                        markKeyFailed(fullKeysMap, failedCount, keyId, PritelioError.FailedToExportKey)
                    } else {
                        val originalPublicKey = keyShareData.publicKey
                        val recoveredPublicKeyHex = recoveredPublicKey.toHexString()
                        // The recovered key's hex must match the stored string exactly. On a
                        // mismatch the key gets PublicKeysDiscrepancyError and no FullKey is
                        // built.
                        if (originalPublicKey != recoveredPublicKeyHex) {
                            Logger.e("$deviceId - Failed to export full keys. recoveredPublicKey is not equal to originalPublicKey")
                            Logger.d({ "$deviceId - originalPublicKey: $originalPublicKey" })
                            Logger.d({ "$deviceId - recoveredPublicKey: $recoveredPublicKeyHex" })
                            markKeyFailed(fullKeysMap, failedCount, keyId, PritelioError.PublicKeysDiscrepancyError)
                        } else {
                            // A null encoding becomes an empty string, so the FullKey is still
                            // built and stored without an error.
                            val encodedExtendedPrivateKey =
                                mpcWrapper.getEncodedExtendedPrivateKey(
                                    recoveredPrivateKey,
                                    chainCode,
                                    algorithm
                                ) ?: ""
                            val encodedExtendedPublicKey =
                                mpcWrapper.getEncodedExtendedPublicKey(
                                    recoveredPublicKey,
                                    chainCode,
                                    algorithm
                                ) ?: ""

                            val signatureAlgorithm = SignatureAlgorithm.fromIndexToSDKAlgorithm(keyShareData.algorithm)
                            val fullKey = FullKey(
                                keyId,
                                encodedExtendedPrivateKey,
                                encodedExtendedPublicKey,
                                signatureAlgorithm
                            )
                            // The new FullKey takes the place of the caller's entry for this id,
                            // so the returned set holds the exported key.
                            if (fullKeysMap.contains(keyId)) {
                                fullKeysMap.remove(keyId)
                            }
                            fullKeysMap[keyId] = fullKey
                        }
                    }
                }
            }

            // Success needs at least one exported key. With three keys and two failures, 2 ≠ 3, so
            // the result is a success holding all three entries. With no keys at all, 0 == 0, so
            // the result is a failure.
            return if (failedCount.get() == keyIds.size) {
                Logger.w("$deviceId - We can't continue with exportFullKeys. All keys has errors")
                finish(
                    false,
                    PritelioError.FailedToExportKeys,
                    fullKeysMap.values.toSet()
                )
            } else {
                finish(true, null, fullKeysMap.values.toSet())
            }
        } catch (t: Throwable) {
            // Any throw, such as a failed cast of a recovered key entry, ends the whole export:
            // every entry gets FailedToExportKeys and finish releases the wrapper.
            markAllKeysFailed(fullKeysMap, PritelioError.FailedToExportKeys)

            return finish(
                false,
                PritelioError.FailedToExportKeys,
                fullKeysMap.values.toSet()
            )
        }
    }
}
