/*
 * Backs up and uploads MPC keys for one device, and passes key loading, validation, recovery and
 * setup calls on to MPCService. backupKeys loads backup info for the chosen key ids.
 * prepareBackupKeys then encrypts each private key with the passphrase into a BackupKeyBody, and
 * backupKeys posts that body and reports success, sent key ids, an error code and an optional
 * PritelioError through a callback. sendMPCPublicKeys follows the same path with public keys only:
 * it retries the request and records in storage any keys the server has not confirmed. Both public
 * send methods wrap their work in runBlocking, so the caller's callback has run by the time they
 * return. The one StorageManager built for the device is shared by MPCService, the API client and
 * the confirmation set.
 */
package com.pritelio.sdk.bl.welcome

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.preferences.MemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.BackupSettings
import com.pritelio.sdk.bl.core.mpc.MPCEncryptedKey
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCNativeBridge
import com.pritelio.sdk.bl.core.mpc.MPCService
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.SetupCallback
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.BlockMode
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.MPCBody
import com.pritelio.sdk.bl.core.server.models.SendMPCPublicKeysResponse
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Works for the single deviceId given at construction. Every log line, storage lookup and
 * OnboardingParameters call in this class uses that id.
 */
class MPCRepo(
    private val context: Context,
    private val deviceId: String,
    private val keychainItemsProvider: KeychainItemsProvider
) : CoroutineScope {

    /**
     * Parent job for the scope's context. Nothing in this class cancels it or replaces it.
     */
    private var job: Job = Job()

    /**
     * A getter, so each read combines Dispatchers.IO with whatever job currently holds.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Built once from context and deviceId during construction, before mpcService. mpcService's
     * initializer reads its keyedSignatureProvider, so the order of these two fields matters.
     */
    @VisibleForTesting
    val storageManager: StorageManager = StorageManager.get(context, deviceId)

    private val mpcService = MPCService(context, deviceId, keychainItemsProvider, storageManager.keyedSignatureProvider)

    /**
     * Returns the public pairs held by the OnboardingParameters singleton for this device. A null
     * here makes prepareSendMPCKeys report MissingMPCSecret.
     */
    private fun loadPublicBackupPairs(): List<MPCKey>? {
        return OnboardingParameters.instance.getPublicBackupPairs(context, deviceId)
    }

    /**
     * Suspends while OnboardingParameters gathers the keys for the requested ids. The outcome is
     * wrapped with both a result list and an error, and prepareBackupKeys reads both.
     */
    private suspend fun loadBackupInfo(keyIdsToBackup: HashSet<String>): PasswordPreferenceResult<ArrayList<MPCKey>> {
        return OnboardingParameters.instance
            .getBackupInfo(context, deviceId, keychainItemsProvider, keyIdsToBackup)
    }

    /**
     * Reports through the callback, not a return value, and calls it exactly once on every path.
     * It returns at once after each failure call.
     */
    private fun prepareBackupKeys(
        storageManager: StorageManager,
        passphrase: CharArray,
        passphraseId: String,
        pairToBackup: PasswordPreferenceResult<ArrayList<MPCKey>>,
        callback: (success: Boolean, result: MPCBackupKeysResult) -> Unit
    ) {
        // Only the passphraseId is set here. The keys list starts empty and gets one MPCBody per
        // key that encrypts successfully.
        val backupKeysBody = BackupKeyBody(passphraseId = passphraseId)
        // A null or empty result gives MissingMPCSecret, and the loader's error is only logged.
        val pairsForBackup = pairToBackup.result
        Logger.i("$deviceId - hasPassphrase:${passphrase.isNotEmpty()}")
        if (pairsForBackup.isNullOrEmpty()) {
            Logger.i("$deviceId - Missing backup, error:${pairToBackup.error}")
            callback(
              false,
              MPCBackupKeysResult.MissingMPCSecret
            )
            return
        }
        Logger.i("$deviceId - Preparing for backup, number of keys: ${pairsForBackup.size}")
        // Say the passphrase is empty and there are three pairs. No pair is encrypted, all three
        // hit the continue at 103, and the call ends with BackUpKeyResultNotAvailable at 108.
        for (pair in pairsForBackup) {
            val encryptedKeys = arrayListOf<MPCEncryptedKey>()
            if (passphrase.isNotEmpty()) {
                Logger.i("$deviceId - updating key for ${pair.transaction}, alg: ${pair.algorithm}")
                // encrypt key with passphrase
                val keyForBackup = encryptKeyForBackup(
                  storageManager.deviceId,
                  pair,
                  storageManager.deviceId.toByteArray(Charsets.UTF_8),
                  passphrase
                )
                // A single key that fails to encrypt aborts the whole backup. No partial body is
                // ever returned.
                if (keyForBackup == null) {
                    Logger.w("$deviceId - could not decrypt key:${pair.transaction}")
                    callback(false, MPCBackupKeysResult.BackUpKeyResultNotAvailable)
                    return
                } else {
                    Logger.i("$deviceId: adding key: ${pair.transaction} to response")
                    encryptedKeys.add(keyForBackup)
                }
            }
            if (encryptedKeys.isEmpty()) {
                continue
            }
            // The transaction becomes the key id. The encrypted list holds exactly one entry, and
            // the algorithm is stored by its SignatureAlgorithm name.
            backupKeysBody.keys.add(MPCBody(pair.publicKey, pair.transaction, encryptedKeys, SignatureAlgorithm.fromAlgorithm(pair.algorithm).name))
            Logger.i("$deviceId - added key for backup: ${pair.transaction}")
        }
        if (backupKeysBody.keys.isEmpty()) {
            callback(
              false,
              MPCBackupKeysResult.BackUpKeyResultNotAvailable
            )
            return
        }
        // Success is reported only with at least one key in the body, together with
        // storageManager.deviceId().
        callback(
          true,
          MPCBackupKeysResult.BackUpKeyResult(
            storageManager.deviceId(),
            backupKeysBody
          )
        )
    }

    /**
     * The checks run in order and the first match wins. A null error, or one that matches none of
     * the checks, maps to FailedToBackupKey.
     */
    private fun toBackupError(error: ErrorResponse?): PritelioError {
        return when {
            error?.isInvalidPhysicalDeviceId() == true -> PritelioError.InvalidPhysicalDeviceId
            error?.isIncompleteDeviceSetup() == true -> PritelioError.IncompleteDeviceSetup
            error?.isIncompleteBackup() == true -> PritelioError.IncompleteBackup
            else -> PritelioError.FailedToBackupKey
        }
    }

    /**
     * Encrypts one private key through a throwaway in-memory password preference. The key is
     * stored under its transaction id, using the passphrase and salt, and the ciphertext is then
     * read back under that same id. The result is null when no ciphertext comes back.
     */
    private fun encryptKeyForBackup(
        deviceId: String,
        pairToBackup: MPCKey,
        salt: ByteArray,
        passphrase: CharArray
    ): MPCEncryptedKey? {
        var backupKey: MPCEncryptedKey? = null
        // Only the label of the algorithm recorded in MPCEncryptedKey. The encryption itself is
        // done by the preference.
        val encryptionAlgorithm = BlockMode.AES_CBC.algorithm
        val pcp: PasswordCryptoPreference = MemoryPasswordCryptoPreference(context, deviceId, "mpcKey")
        val ivSecureRandom = BackupSettings.getSecureRandom()
        // The private key is stripped of its algorithm prefix before encryption. The random bytes
        // are passed to set and also hex-encoded at 146, so the iv in the result is the value
        // given here.
        pcp.set(SignatureAlgorithm.stripPrefixIfNeeded(pairToBackup.privateKeyData), pairToBackup.transaction, passphrase, salt, ivSecureRandom)
        val encryptedBackupKey = pcp.encryptedValue(pairToBackup.transaction)
        if (encryptedBackupKey != null) {
            val iv = ivSecureRandom.toHexString()
            backupKey = MPCEncryptedKey(
                encryptedBackupKey.toHexString(),
                encryptionAlgorithm,
                iv
            )
            Logger.i("$deviceId - updating backup for:${pairToBackup.transaction}")
            Logger.i("$deviceId: adding key: ${pairToBackup.transaction} to response")
        }
        // Runs on both paths, whether or not a ciphertext was produced, before the result is
        // returned.
        pcp.remove("mpcKey")
        Logger.i("$deviceId - removing key from memory")
        Logger.d({ "$deviceId - keyId:${pairToBackup.transaction}, encryptionAlgorithm:$encryptionAlgorithm, EncryptedKeyLength:${backupKey?.encryptedKey?.length}" })
        return backupKey
    }

    /**
     * The passphrase defaults to empty, and with an empty passphrase prepareBackupKeys always
     * fails (see 82). The callback gets success, the ids sent, an error code and an optional
     * PritelioError.
     */
    fun backupKeys(
        passphrase: CharArray = CharArray(0),
        passphraseId: String,
        keyIdsToBackup: HashSet<String>,
        callback: (success: Boolean, keys: ArrayList<String>, errorCode: Int, error: PritelioError?) -> Unit
    ) {
        // Blocks the calling thread until loading, preparation, the request and the callback have
        // all finished.
        runBlocking {
            withContext(coroutineContext) {
                // The prepare step's callback is where the request is built, sent and reported.
                // None of that work happens after prepareBackupKeys returns.
                val result = loadBackupInfo(keyIdsToBackup)
                prepareBackupKeys(storageManager, passphrase, passphraseId, result, callback = { success, preparedKeys ->
                    val keyIds = arrayListOf<String>()
                    if (success && (preparedKeys is MPCBackupKeysResult.BackUpKeyResult)) {
                        val backupKeysBody = preparedKeys.backUpKeys
                        try {
                            Logger.i("$deviceId - start sending keys for backup")
                            if (backupKeysBody.keys.isEmpty()) {
                                Logger.i("$deviceId - backupKeys: no keys to send for backup")
                                callback(
                                  true,
                                  keyIds,
                                  MPCBackupKeysResult.NoKeysToSend.errorCode,
                                  null
                                )
                            } else {
                                runBlocking {
                                    withContext(coroutineContext) {
                                        // execute() is a blocking call. An exception thrown from
                                        // it skips to the catch at 214, and that path reports the
                                        // not-available error code with a null PritelioError.
                                        val response = Api.with(storageManager).backupKeys(backupKeysBody).execute()
                                        Logger.i("$deviceId - backupKeys response successful:${response.isSuccessful}")
                                        val error: PritelioError? = if (response.isSuccessful) {
                                            Logger.i("$deviceId - backupKeys sent ${backupKeysBody.keys.size}")
                                            Logger.i("$deviceId - resetting backup pair")
                                            // The stored backup pair is cleared only after the
                                            // server accepts the keys. A failed response leaves it
                                            // in place.
                                            OnboardingParameters.instance.resetBackUpPair(deviceId)
                                            null
                                        } else {
                                            toBackupError(response.error)
                                        }
                                        Logger.i("$deviceId - calling callback")
                                        // Ids are collected on both outcomes, so a failed response
                                        // still reports which keys were attempted. A key with a
                                        // null keyId is left out.
                                        backupKeysBody.keys.forEach { key ->
                                            key.keyId?.let {
                                                keyIds += it
                                            }
                                        }
                                        // The error code is 0 on both outcomes here. Failure is
                                        // carried by the PritelioError.
                                        callback(
                                          response.isSuccessful,
                                          keyIds,
                                          0, error
                                        )
                                        Logger.i("$deviceId - finished calling callback")
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            // keyIds is still empty here unless the exception came after
                            // collection at 198.
                            Logger.e(t, "$deviceId - failed to send mpc keys")
                            callback(
                              false,
                              keyIds,
                              MPCBackupKeysResult.BackUpKeyResultNotAvailable.errorCode,
                              null
                            )
                        }
                    } else {
                        // Both failure results of preparation get here: MissingMPCSecret and
                        // BackUpKeyResultNotAvailable. Each passes its own errorCode through.
                        Logger.w("${storageManager.deviceId} - could not get keys to send, reason:${preparedKeys.errorString}")
                        callback(
                          false,
                          keyIds,
                          preparedKeys.errorCode,
                          null
                        )
                    }
                })
            }
        }
    }

    /**
     * The callback has no PritelioError. Failure is shown only by success and the error code.
     */
    fun sendMPCPublicKeys(callback: (success: Boolean, keys: ArrayList<String>, errorCode: Int) -> Unit) {
        runBlocking {
            withContext(coroutineContext) {
                // Reads the stored pairs without a passphrase. Only public keys and ids are sent.
                val pairToBackup = loadPublicBackupPairs()
                prepareSendMPCKeys(storageManager, pairToBackup, callback = { success, preparedKeys ->
                    val keyIds = arrayListOf<String>()
                    if (success && (preparedKeys is MPCBackupKeysResult.BackUpKeyResult)) {
                        val backupKeysBody = preparedKeys.backUpKeys
                        try {
                            Logger.i("$deviceId - sendMPCKeys start")
                            if (backupKeysBody.keys.isEmpty()) {
                                Logger.i("$deviceId - sendMPCKey: no keys to send")
                                callback(
                                  true,
                                  keyIds,
                                  MPCBackupKeysResult.NoKeysToSend.errorCode
                                )
                            } else {
                                runBlocking {
                                    withContext(coroutineContext) {
                                        // Retries the request, tagged with the description label.
                                        // result.body() is then read at 267 only on success.
                                        val result = Api.with(storageManager).sendMPCPublicKeys(backupKeysBody).executeWithRetries(description = "send_mpc_public_keys")
                                        var success = result.isSuccessful
                                        Logger.i("$deviceId - sendMPCKeys response successful:$success")
                                        backupKeysBody.keys.forEach { key ->
                                            key.keyId?.let { keyIds += it }
                                        }
                                        // On failure the backup pair is kept and no confirmation
                                        // state is written.
                                        if (success) {
                                            Logger.i("$deviceId - sendMPCKeys sent ${backupKeysBody.keys.size}")
                                            Logger.i("$deviceId - resetting backup pair from memory only")
                                            OnboardingParameters.instance.resetBackUpPair(deviceId)
                                            // This overwrites the HTTP outcome. A successful
                                            // response with no keyState is still reported as a
                                            // failure.
                                            success = handleNotConfirmedKeys(keyIds, result.body())
                                        }
                                        Logger.i("$deviceId - sendMPCKeys calling callback")
                                        // The error code is 0 on both outcomes. Failure is carried
                                        // only by success.
                                        callback(success, keyIds, 0)
                                        Logger.i("$deviceId - sendMPCKeys finished calling callback")
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            Logger.e(t, "$deviceId - sendMPCKeys failed to send mpc keys")
                            callback(false, keyIds, MPCBackupKeysResult.BackUpKeyResultNotAvailable.errorCode)
                        }
                    } else {
                        Logger.w("$deviceId - sendMPCKeys could not get keys to send, reason:${preparedKeys.errorString}")
                        callback(false, keyIds, preparedKeys.errorCode)
                    }
                })
            }
        }
    }

    /**
     * For example, take keys [a, b, c] where keyState marks a as confirmed true, b as confirmed
     * false, and has no entry for c. Then {b, c} is stored in requestKeysConfirmationSet.
     */
    private fun handleNotConfirmedKeys(keys: ArrayList<String>, body: SendMPCPublicKeysResponse?): Boolean {
        Logger.i("$deviceId - handleNotConfirmedKeys keys:$keys")
        Logger.d({ "$deviceId - handleNotConfirmedKeys keys:$keys, response:$body" })
        // A null body or a missing keyState fails the send even though the request itself
        // succeeded.
        if (body?.keyState == null) {
            Logger.e("$deviceId - handleNotConfirmedKeys keyState is missing, aborting")
            return false
        }
        val notConfirmedKeys: Set<String> = keys.filter { id -> body.keyState.find { it.keyId == id }?.confirmed != true }.toSet()
        Logger.i("$deviceId - notConfirmedKeys:$notConfirmedKeys")
        // When every key is confirmed, storage is not touched, so any set stored earlier stays as
        // it was.
        if (notConfirmedKeys.isNotEmpty()) {
            Logger.w("$deviceId - the following keys were not confirmed yet:$notConfirmedKeys")
            storageManager.requestKeysConfirmationSet.set(notConfirmedKeys)
        }
        return true
    }

    /**
     * A null list gives MissingMPCSecret and an empty list gives BackUpKeyResultNotAvailable.
     * Otherwise every pair is added with a null encrypted-key list.
     */
    private fun prepareSendMPCKeys(storageManager: StorageManager, pairToBackup: List<MPCKey>?, callback: (success: Boolean, result: MPCBackupKeysResult) -> Unit) {
        val backupKeysBody = BackupKeyBody()
        Logger.i("$deviceId - started getPublicKeysForUser")
        if (pairToBackup != null) {
            Logger.i("$deviceId - Preparing for sending MPC keys, number of keys: ${pairToBackup.size}")
            for (pair in pairToBackup) {
                Logger.i("$deviceId - updating key for ${pair.transaction}, alg: ${pair.algorithm}")
                backupKeysBody.keys.add(MPCBody(pair.publicKey, pair.transaction, null, SignatureAlgorithm.fromAlgorithm(pair.algorithm).name))
                Logger.i("$deviceId - added key for sending: ${pair.transaction}")
            }
            if (backupKeysBody.keys.isEmpty()) {
                Logger.e("$deviceId - getPublicKeysForUser: backupKeyBody keys are empty")
                callback(
                  false,
                  MPCBackupKeysResult.BackUpKeyResultNotAvailable
                )
                return
            }
            callback(
              true,
              MPCBackupKeysResult.BackUpKeyResult(
                storageManager.deviceId(),
                backupKeysBody
              )
            )
            return
        }
        Logger.i("$deviceId - Missing backup pair")
        callback(
          false,
          MPCBackupKeysResult.MissingMPCSecret
        )
    }

    /**
     * Passes straight to MPCService and returns its result.
     */
    fun storePendingKeys(): Boolean {
        return mpcService.storePendingKeys()
    }
    // MPCService

    fun destroy() {
        // Only the service is destroyed here. The scope's job and storageManager are left as they
        // are.
        mpcService.destroy()
    }

    /**
     * Both loaders pass the PIN to MPCService and return its map keyed by id. That map can be
     * null.
     */
    fun loadEnrollPlayerKey(pinCode: CharArray): HashMap<String, MPCSecretKeys>? {
        return mpcService.loadEnrollPlayer(pinCode)
    }

    fun loadExistingKeys(pinCode: CharArray): HashMap<String, MPCSecretKeys>? {
        return mpcService.loadExistingKeys(pinCode)
    }

     /**
      * A new MPCRecoveryRepo is made on each call for this context and device, and the passphrase
      * and bridge go to it unchanged.
      */
     suspend fun recoverMPCKeys(passphrase: CharArray, mpcNativeBridge: MPCNativeBridge): MPCRecoveryResult {
        val recoveryRepository = MPCRecoveryRepo(context, deviceId)
        return recoveryRepository.recoverMPCKeys(passphrase, mpcNativeBridge)
    }

    /**
     * Check if all keys status is ok.
     */
    fun validateExistingPrivateKeys(keyIds: List<String>, loadedKeychainItems: HashMap<String, MPCSecretKeys>): Boolean {
        return mpcService.validateExistingPrivateKeys(keyIds, loadedKeychainItems)
    }

    /**
     * By default the setup starts with MPC_START_DERIVED_SETUP and polls for the next message.
     */
    fun startMPCSetup(
        firstMessageType: MessageType = MessageType.MPC_START_DERIVED_SETUP,
        keyIdsToSetup: HashSet<String>,
        loadedKeychainItems: HashMap<String, MPCSecretKeys>,
        setupCallback: SetupCallback,
        pollNextMessage: Boolean = true
    ) {
        // The service takes the callback first, so the arguments are reordered here, not passed in
        // the declared order.
        mpcService.startSetup(setupCallback, firstMessageType, keyIdsToSetup, loadedKeychainItems, pollNextMessage)
    }
}
