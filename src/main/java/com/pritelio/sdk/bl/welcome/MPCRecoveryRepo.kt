/*
 * Restores MPC key shares from the stored list of encrypted backup keys and writes them into
 * native MPC storage. recoverMPCKeys drives the flow: verifyKeys calls decryptKey for each backup
 * with the recovery passphrase and stops at the first error. collectKeyData or collectCmpKeyData
 * then fill one HashMap keyed by keyId with key bytes, metadata and optional auxiliary keys.
 * storeRecoveredKeys writes that map, and only on success are the backup pair and the recovery
 * flags saved. cleanup runs on every exit of recoverMPCKeys and decryptKey; it removes preference
 * entries, wipes key bytes and destroys the native bridge refs.
 */
package com.pritelio.sdk.bl.welcome

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.NativeBridge
import com.pritelio.client.mpcwrapper.models.toPlayerIds
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.nullify
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.base.zeroBytes
import com.pritelio.client.preferences.preferences.MemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCNameSpace
import com.pritelio.sdk.bl.core.mpc.MPCNativeBridge
import com.pritelio.sdk.bl.core.mpc.keychainprovider.CMPAuxiliaryKeysKeychainItemsProvider
import com.pritelio.sdk.bl.core.server.models.BlockMode
import com.pritelio.sdk.bl.core.server.models.CMPBody
import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.keys.KeyDescriptor

/**
 * Recovers the MPC keys from the encrypted backup keys using the recovery passphrase
 * and stores them in the native MPC storage
 */
class MPCRecoveryRepo(
    private val context: Context,
    private val deviceId: String
) {

    /**
     * Obtained once per context and deviceId; it supplies the backup keys, the device id used as
     * the decryption password, and the recovery flags.
     */
    @VisibleForTesting
    val storageManager: StorageManager = StorageManager.get(context, deviceId)

    /**
     * Every preference shares the name "mpcKey"; decryptKey overrides the defaults with CBC and
     * PKCS7Padding for CBC backups, and otherwise keeps GCM with NoPadding.
     */
    private fun createPreference(
        context: Context,
        deviceId: String,
        blockMode: String = "GCM",
        encryptionPadding: String = "NoPadding",
    ): MemoryPasswordCryptoPreference {
        return MemoryPasswordCryptoPreference(
            context,
            deviceId,
            "mpcKey",
            blockMode,
            encryptionPadding
        )
    }

    /**
     * Every parameter is optional, so each caller passes only what it holds at that point; with no
     * arguments it still removes the "mpcKey" entry and resets the backup pair.
     */
    private fun cleanup(
        encrypter: MemoryPasswordCryptoPreference? = null,
        decryptedValue: ByteArray? = null,
        verifiedKeysResult: VerifiedKeysResult = VerifiedKeysResult(),
        keys: HashMap<String, GenericRecoveryAlgorithmData>? = null,
        nativeBridge: NativeBridge? = null
    ) {
        Logger.i("${storageManager.deviceId} - cleanup")
        // With no encrypter passed, a fresh default GCM preference is built only so that entries
        // can be removed through it.
        val encrypter = encrypter ?: createPreference(this.context, this.deviceId)
        encrypter.remove("mpcKey")
        // Each verified key was stored in the preference under its keyId by setEncryptedValue, so
        // that entry is removed and its decrypted bytes are wiped in place.
        verifiedKeysResult.verifiedKeys.forEach {
            encrypter.remove(it.backupKey.keyId)
            it.decryptedValue?.nullify()
        }
        decryptedValue?.nullify()
        // This reset also runs in the final cleanup of a successful recoverMPCKeys, after
        // saveBackUpPair has set the pair.
        OnboardingParameters.instance.resetBackUpPair(deviceId)
        keys?.forEach { it ->
            it.value.key.nullify()
            it.value.auxiliaryKey?.nullify()
            it.value.metadata?.nullify()
        }
        nativeBridge?.destroyRefs()
    }

    /**
     * Returns true only when the value is exactly 36 bytes and its hex starts with the algorithm's
     * prefixHex; a 32-byte value fails whatever its content, and the caller then prepends the
     * prefix itself.
     */
    private fun matchesKeyStarter(
        keyStarter: String,
        decryptedValue: ByteArray
    ): Boolean {
        // A full key is 36 bytes and its hex form begins with the algorithm prefix
        val validWithAlgorithm = decryptedValue.size == 36
                && decryptedValue.toHexString().startsWith(keyStarter)
        Logger.i("${storageManager.deviceId} - Got key with algorithm: $validWithAlgorithm")

        return validWithAlgorithm
    }

    private fun collectKeyData(
        verifiedKey: VerifiedDecryptedValueResult,
        mpcAlgorithm: SignatureAlgorithm,
        keys: HashMap<String, GenericRecoveryAlgorithmData>
    ) {
        // decryptKey sets decryptedValue on its success path, and verifyKeys keeps only error-free
        // results, so the non-null assertion holds here.
        val decryptedValue = verifiedKey.decryptedValue!!
        val keyStarter = verifiedKey.keyStarter
        val backupKey = verifiedKey.backupKey
        val validWithAlgorithm = verifiedKey.validWithAlgorithm == true

        // A value that already carries the prefix is cloned because the source array is wiped just
        // below; otherwise the prefix bytes are prepended, and the sum must come to the 36 bytes
        // that storeRecoveredKeys requires.
        val decryptKeyData = when (validWithAlgorithm) {
            true -> decryptedValue.clone()
            else -> {
                val starter = keyStarter!!.fromHexString()
                // This is the same array as decryptedValue, so it must be read before the nullify
                // call that follows.
                starter + verifiedKey.decryptedValue!!
            }
        }
        // Both branches built a new array, so wiping the source here leaves decryptKeyData intact
        // while clearing the bytes still referenced by verifiedKey.
        decryptedValue.nullify()

        val rawPlayers = backupKey.players
        val expectedPlayers = rawPlayers.size

        // toPlayerIds may yield fewer ids than raw players; on any mismatch or an empty list,
        // metadata stays null and storeRecoveredKeys later fails with EmptyMetaData.
        val playerIds = rawPlayers.toPlayerIds(backupKey.keyId)
        val currentPlayers = playerIds.size

        val metaData: ByteArray? = if (currentPlayers != expectedPlayers || playerIds.isEmpty())
            null
        else {
            val publicKey = backupKey.publicKey
            val finalKey = when {
                // For EDDSA the hex public key gets "00" appended, which adds one zero byte after
                // binary conversion.
                mpcAlgorithm.isEDDSA() -> "${publicKey}00"
                else -> publicKey
            }
            // Metadata is built natively from the public key bytes, the t and n values, the player
            // ids and the algorithm's native index.
            MPCWrapper.buildObjectMetaData(
                finalKey.fromHexToBinaryArray(),
                backupKey.t,
                backupKey.n,
                playerIds.toTypedArray(),
                mpcAlgorithm.cppAlgorithmIndex
            )
        }

        // A repeated keyId overwrites the earlier entry, so the map holds one record per key id.
        keys[backupKey.keyId] = GenericRecoveryAlgorithmData(key = decryptKeyData, metadata = metaData)
    }

    /**
     * For CMP keys the key bytes come from cmpData.key rather than from the decrypted value, and
     * the auxiliary keys and metadata are hex-decoded from the same body.
     */
    private fun collectCmpKeyData(
        cmpData: CMPBody,
        verifiedKey: VerifiedDecryptedValueResult,
        keys: HashMap<String, GenericRecoveryAlgorithmData>
    ) {
        Logger.i("${storageManager.deviceId} - checking ${verifiedKey.backupKey.algorithm} for CMP")
        val keyStarter = verifiedKey.keyStarter
        val rawKey = cmpData.key

        fun rawToByteArray(): ByteArray {
            return rawKey.fromHexString()
        }

        fun rawToStarterPlusByteArray(): ByteArray {
            val paddingBytes = keyStarter!!.fromHexString()
            val decryptedValueBytes = rawKey.fromHexString()
            return paddingBytes + decryptedValueBytes
        }

        val bytes = rawToByteArray()
        // keyStarter is set on decryptKey's success path; a matching key is cloned because bytes
        // is wiped at the end, and otherwise the prefix is prepended to a fresh decode.
        val keyData = if(matchesKeyStarter(keyStarter!!, bytes)) bytes.clone() else rawToStarterPlusByteArray()

        keys[verifiedKey.backupKey.keyId] = GenericRecoveryAlgorithmData(
            keyData,
            cmpData.auxiliaryKeys.fromHexString(),
            cmpData.metadata.fromHexString()
        )

        // The map holds either a clone or a new concatenated array, so wiping this decode does not
        // affect the stored key.
        bytes.nullify()
    }

    /**
     * On any failure it returns a null decryptedValue plus an error; every return path runs
     * cleanup, so on success the decrypted bytes exist only in the returned result and the caller
     * must wipe them.
     */
    private fun decryptKey(
        passphrase: CharArray,
        backupKey: EncryptedKeyResponse
    ): VerifiedDecryptedValueResult {
        Logger.i("$deviceId - decryptKey start recovery verification:${backupKey.keyId}")
        val encryptionAlgorithm = backupKey.encryptionAlgorithm
        // The backup's encryptionAlgorithm string selects the cipher mode; any other value ends
        // the check with MissingEncryptionAlgorithm before a preference exists.
        val encrypter = when (encryptionAlgorithm) {
            BlockMode.AES_GCM.algorithm  -> createPreference(this.context, this.deviceId, blockMode = "GCM", encryptionPadding = "NoPadding")
            BlockMode.AES_CBC.algorithm  -> createPreference(this.context, this.deviceId, blockMode = "CBC", encryptionPadding = "PKCS7Padding")
            else -> {
                cleanup()
                return VerifiedDecryptedValueResult(null, backupKey, null, null, MPCRecoveryError.MissingEncryptionAlgorithm)
            }
        }

        // The device id bytes act as the password for storing the encrypted value, while the
        // recovery passphrase is what unlocks it on read.
        val password = storageManager.deviceId().toByteArray()
        if (password.isEmpty()) {
            cleanup(encrypter)
            return VerifiedDecryptedValueResult(null, backupKey, null, null, MPCRecoveryError.MissingDeviceId)
        }

        Logger.i("${storageManager.deviceId} - check can decrypt key:${backupKey.keyId}, alg:${backupKey.algorithm}")
        if (backupKey.keyId.isEmpty()) {
            val errorString = "recovering value is not valid, keyId is empty"
            Logger.e("$deviceId - $errorString")
            cleanup(encrypter)
            return VerifiedDecryptedValueResult(null, backupKey, null, null, MPCRecoveryError.FailedDecryptKey(errorString))
        }
        Logger.d { "key:${backupKey.encryptedKey?.fromHexString()}" }

        val encryptedKey = backupKey.encryptedKey
        if (encryptedKey.isNullOrEmpty()) {
            val errorString = "recovering value is not valid, encryptedKey is empty"
            Logger.e("$deviceId - $errorString")
            cleanup(encrypter)
            return VerifiedDecryptedValueResult(null, backupKey, null, null, MPCRecoveryError.FailedDecryptKey(errorString))
        }

        // A missing IV falls back to a 16-byte array passed through zeroBytes.
        val ivBytes = backupKey.iv?.fromHexString() ?: ByteArray(16).zeroBytes()
        // The encrypted bytes must be stored under keyId before value(keyId, passphrase) can read
        // them back.
        encrypter.setEncryptedValue(encryptedKey.fromHexString(), backupKey.keyId, password, ivBytes)
        val result = encrypter.value(backupKey.keyId, passphrase)

        Logger.i("${storageManager.deviceId} - checking value for validity")
        // A result that is null, has an error or is all zero bytes counts as a failed decryption.
        if (result.error != null || result.result == null || result.result.isZeroBytes()) {
            val errorString = "recovering value is not valid, result:${result.result}"
            Logger.e("$deviceId - $errorString")
            Logger.e("$deviceId - result error -result:${result.error}")
            Logger.e("$deviceId - result is empty - result:${result.result?.toHexString()}")

            cleanup(encrypter, result.result)
            // WrongPassword becomes WrongRecoveryPassphrase; no error but an empty result gives
            // the default FailedDecryptKey; any other error carries its own message or a fallback
            // text.
            val providedError = when (result.error) {
                PasswordError.WrongPassword -> MPCRecoveryError.WrongRecoveryPassphrase
                null -> MPCRecoveryError.FailedDecryptKey()
                else -> MPCRecoveryError.FailedDecryptKey(result.error?.errorString ?: "Failed to decrypt key")
            }
            return VerifiedDecryptedValueResult(null, backupKey, null, null, providedError)
        }

        Logger.i("${storageManager.deviceId} - finish recovered decrypt")

        // Decryption alone is not enough: the backup's algorithm must also be one allowed for MPC.
        val algorithm = SignatureAlgorithm.from(backupKey.algorithm)
        val isMPCAllowedAlgorithm = algorithm.isMPCAllowedAlgorithm()
        if (!isMPCAllowedAlgorithm) {
            cleanup(encrypter, result.result)
            return VerifiedDecryptedValueResult(null, backupKey, null, null, MPCRecoveryError.UnknownAlgorithm)
        }

        Logger.i("${storageManager.deviceId} - Algorithm:${algorithm.index}")
        val keyStarter = algorithm.prefixHex
        Logger.i("${storageManager.deviceId} - key: ${backupKey.keyId}  verified successfully")

        // Only the preference entry is removed here; result.result is returned unwiped because
        // later steps still need it.
        cleanup(encrypter)

        return VerifiedDecryptedValueResult(
            decryptedValue = result.result,
            backupKey = backupKey,
            keyStarter = keyStarter,
            validWithAlgorithm = matchesKeyStarter(keyStarter, result.result),
            error = null
        )
    }

    /**
     * Keys are decrypted in list order and the first error stops the loop; the keys verified so
     * far are returned with that error so the caller can wipe them, and an empty list yields an
     * empty success.
     */
    private fun verifyKeys(
        passphrase: CharArray,
        backupKeys: List<EncryptedKeyResponse>
    ): VerifiedKeysResult {
        Logger.i("$deviceId - start recovery")
        val verifiedKeys = arrayListOf<VerifiedDecryptedValueResult>()
        Logger.i("${storageManager.deviceId} - verifying ${backupKeys.size} keys")
        Logger.d { "${storageManager.deviceId} - verifying recovery keys:$backupKeys" }
        backupKeys.forEach { backupKey ->
            val decrypted = decryptKey(passphrase, backupKey)
            decrypted.error?.let {
                return VerifiedKeysResult(verifiedKeys, it)
            }
            verifiedKeys.add(decrypted)
        }
        Logger.i("${storageManager.deviceId} - recovery key count: ${verifiedKeys.size}, Keys verified successfully")
        return VerifiedKeysResult(verifiedKeys, null)
    }

    /**
     * Walks backupKeys in order and skips any keyId missing from the map, pairing each private key
     * with the backup's public key and algorithm index.
     */
    private fun saveBackUpPair(
        backupKeys: List<EncryptedKeyResponse>,
        keys: HashMap<String, GenericRecoveryAlgorithmData>
    ) {
        val backupKeyPair = arrayListOf<MPCKey>()
        backupKeys.forEach { response ->
            val recoveryKey = keys[response.keyId]
            recoveryKey?.key?.let { priv ->
                backupKeyPair += MPCKey(
                    response.keyId,
                    priv,
                    response.publicKey,
                    SignatureAlgorithm.from(response.algorithm).index
                )
            }
        }

        OnboardingParameters.instance.setBackUpPair(this.context, this.deviceId, backupKeyPair)
    }

    /**
     * Every keyId is registered as expected before any data is written; then, per key, KeyInfo
     * (tenant id), MetaData, optional AuxiliaryKeys and Main are stored in that order. The first
     * failure returns at once without undoing keys already stored, and any thrown error becomes
     * UnexpectedError.
     */
    private fun storeRecoveredKeys(
        keys: HashMap<String, GenericRecoveryAlgorithmData>,
        mpcNativeBridge: NativeBridge,
        keyDescriptors: ArrayList<KeyDescriptor>
    ): MPCRecoveryResult {
        try {
            keys.keys.forEach {
                mpcNativeBridge.addExpectedKeyCount(it)
            }
            keys.forEach {
                val keyId = it.key
                val keyData = it.value.key
                // Each key must be exactly 36 bytes, the prefixed form built by the collect
                // methods.
                if (keyData.size != 36) {
                    return MPCRecoveryResult(false, MPCRecoveryError.WrongSizeDecryptKey)
                }
                val isKeyInfoSet = mpcNativeBridge.storeData(MPCNameSpace.KeyInfo.namespace, keyId, mpcNativeBridge.getTenantId().toByteArray())
                if (!isKeyInfoSet) {
                    return MPCRecoveryResult(false, MPCRecoveryError.KeyInfoStoreDataError)
                }

                val metadata = it.value.metadata
                // Null or empty metadata both count as empty, which covers the null set by
                // collectKeyData on a player count mismatch.
                val isMetaDataEmpty = (metadata?.isEmpty() ?: true)
                if (isMetaDataEmpty) {
                    return MPCRecoveryResult(false, MPCRecoveryError.EmptyMetaData)
                }
                val isMetaDataSet = mpcNativeBridge.storeData(MPCNameSpace.MetaData.namespace, keyId, metadata!!)
                if (!isMetaDataSet) {
                    return MPCRecoveryResult(false, MPCRecoveryError.BuildMetaDataError)
                }

                val auxKey = it.value.auxiliaryKey
                if (auxKey != null) {
                    val isAuxKeysSet = mpcNativeBridge.storeData(MPCNameSpace.AuxiliaryKeys.namespace, keyId, auxKey)

                    if (!isAuxKeysSet) {
                        return MPCRecoveryResult(false, MPCRecoveryError.MissingAuxiliaryKeysError)
                    }
                }

                val mainStoreResult = mpcNativeBridge.storeData(MPCNameSpace.Main.namespace, keyId, keyData)

                if (!mainStoreResult) {
                    return MPCRecoveryResult(false, MPCRecoveryError.UnexpectedError("Couldn't store recovered key:$keyId"))
                }
            }
        } catch (e: Throwable) {
            Logger.e(e, "Failed to storeRecoveredKeys")
            return MPCRecoveryResult(false, MPCRecoveryError.UnexpectedError("couldn't store data"))
        }

        return MPCRecoveryResult(true, keyDescriptors = keyDescriptors)
    }

    /**
     * Reads the stored backup keys, verifies all of them before anything is written natively,
     * collects key data per key, stores it, and on success records the backup pair and the
     * recovery flags.
     */
    suspend fun recoverMPCKeys(
        passphrase: CharArray,
        mpcNativeBridge: MPCNativeBridge
    ): MPCRecoveryResult {

        Logger.i("${storageManager.deviceId} - start recovery")
        val backupKeys = storageManager.backUpKeys.value()
        Logger.i("$${storageManager.deviceId} - recovering ${backupKeys.size} keys")

        // Every key must decrypt before any native storage happens; a single failure aborts the
        // whole recovery.
        val verifiedKeysResult = verifyKeys(passphrase, backupKeys)

        if (verifiedKeysResult.error != null) {
            cleanup(verifiedKeysResult = verifiedKeysResult, nativeBridge = mpcNativeBridge)
            return MPCRecoveryResult(false, verifiedKeysResult.error)
        }

        val keys = HashMap<String, GenericRecoveryAlgorithmData>()
        Logger.d { "recovering keys:$backupKeys" }

        val keyDescriptors = ArrayList<KeyDescriptor>()
        // A descriptor is added for every verified key as it is processed, before its data is
        // collected and stored.
        verifiedKeysResult.verifiedKeys.forEach { verifiedKey ->
            val mpcAlgorithm = SignatureAlgorithm.from(verifiedKey.backupKey.algorithm)
            val keyAlgorithm = SignatureAlgorithm.fromIndexToSDKAlgorithm(mpcAlgorithm.index)
            keyDescriptors.add(
                KeyDescriptor(
                    verifiedKey.backupKey.keyId,
                    keyAlgorithm
                )
            )

            // An anonymous implementation is created only to call the interface's
            // getCMPDataIfPossible.
            val auxKeychainItemsProviderInstance = object: CMPAuxiliaryKeysKeychainItemsProvider {}
            val decryptedValue = verifiedKey.decryptedValue!!
            // A null result means the decrypted value is not CMP data, so the plain key path is
            // taken.
            val cmpData = auxKeychainItemsProviderInstance.getCMPDataIfPossible(context, storageManager, decryptedValue)
            if (cmpData != null) {
                // CMP data with blank auxiliary keys aborts the whole recovery, even for non-CMP
                // algorithms.
                if (cmpData.auxiliaryKeys.isBlank()) {
                    cleanup(verifiedKeysResult = verifiedKeysResult, nativeBridge = mpcNativeBridge)
                    return MPCRecoveryResult(
                        false,
                        MPCRecoveryError.MissingAuxiliaryKeysError
                    )
                }
                // Only CMP algorithms use the CMP body and set the hasCMPKey flag; other
                // algorithms fall back to the plain path even when CMP data was found.
                if (mpcAlgorithm.isCMPAlgorithm()) {
                    collectCmpKeyData(cmpData, verifiedKey, keys)
                    storageManager.hasCMPKey.set(true)
                } else {
                    collectKeyData(verifiedKey, mpcAlgorithm, keys)
                }
            } else {
                collectKeyData(verifiedKey, mpcAlgorithm, keys)
            }
            Logger.i("${storageManager.deviceId} - set decrypted data")
        }

        Logger.i("${storageManager.deviceId} - expected recovery key count: ${keys.keys.size}")

        // The onboarding flags and the backup pair are set only when every key was stored.
        val recoveryResult = storeRecoveredKeys(keys, mpcNativeBridge, keyDescriptors)
        if (recoveryResult.success) {
            saveBackUpPair(backupKeys, keys)
            storageManager.onboardedRecovery.set(true)
            storageManager.startedRegistration.set(true)
            Logger.i("${storageManager.deviceId} - Keys restored successfully")
        } else {
            Logger.e("${storageManager.deviceId} - Failed to storeRecoveredKeys: ${recoveryResult.error?.errorString}")
        }

        // Runs after success and failure alike, wiping the decrypted values, the map's key,
        // auxiliary and metadata bytes, and destroying the native bridge refs.
        cleanup(verifiedKeysResult = verifiedKeysResult, keys = keys, nativeBridge = mpcNativeBridge)

        return recoveryResult
    }
}
