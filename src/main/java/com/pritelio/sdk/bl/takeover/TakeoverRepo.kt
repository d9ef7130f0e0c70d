/*
 * Runs the end-user key takeover against the server, exports full keys from local and cloud key
 * shares, and derives asset keys, reporting results through callbacks. runTakeover signs a request
 * carrying a local RSA public key, sends it, and hands the returned request id to TakeoverService.
 * On success, handleTakeoverSuccess passes the returned cloud shares and chain code into
 * exportFullKeysSync. exportFullKeysSync checks every key's local share, public key, algorithm and
 * cloud shares, then calls MPCTakeoverRepo and delivers per-key FullKey results. Every takeover
 * exit goes through finishTakeover, which removes the in-memory key and stops polling before
 * calling back.
 */
package com.pritelio.sdk.bl.takeover

import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.mpcwrapper.toPemPublicKey
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.TakeoverPayload
import com.pritelio.sdk.bl.core.server.models.TakeoverRequest
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.server.models.TakeoverResponse
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.event.Reporter
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCTakeoverResult
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.FullKey
import com.pritelio.sdk.keys.KeyData
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.keys.KeyTakeoverStatus
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Handles the end-user key takeover, the export of full keys and the derivation of asset keys.
 */
class TakeoverRepo(private val rsaEncrypter: RSAMemoryPasswordCryptoPreference) : CoroutineScope {
    /**
     * Combines the IO dispatcher with job, so every coroutine started by takeover and
     * exportFullKeys runs on IO threads under that one parent Job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Parent of all coroutines launched from this scope; it is only assigned here.
     */
    private var job: Job = Job()

    companion object {
        // Name of the entry that cleanupKeyFromMemory removes from rsaEncrypter at the end of
        // every takeover path.
        const val TAKEOVER_KEY = "takeoverKey"
    }

    /**
     * Maps a server error to a PritelioError, checking invalid device id before incomplete setup;
     * a null receiver or any other error gives FailedToRequestEndUserTakeover.
     */
    private fun ErrorResponse?.toPritelioError() = when {
        this?.isInvalidPhysicalDeviceId() == true -> PritelioError.InvalidPhysicalDeviceId
        this?.isIncompleteDeviceSetup() == true -> PritelioError.IncompleteDeviceSetup
        else -> PritelioError.FailedToRequestEndUserTakeover
    }

    /**
     * Sets the error in place on the same FullKey instances that later reach the events and the
     * callback, so callers must pass values taken after this call.
     */
    private fun HashMap<String, FullKey>.markAllKeysWithError(error: PritelioError) {
        this.values.forEach { it.error = error }
    }

    /**
     * Exports every key id that has cloud shares in the success data, with per-key events enabled,
     * then sends final takeover events and finishes. The requestId is null because runTakeover
     * stops polling before it calls this.
     */
    private fun handleTakeoverSuccess(
        storageManager: StorageManager,
        takeoverResult: TakeoverResult.SUCCESS,
        callback: (Set<FullKey>) -> Unit,
    ) {
        val chainCode = takeoverResult.takeoverData.chainCode
        val cloudKeyShares = takeoverResult.takeoverData.cloudKeyShares

        exportFullKeysSync(
            storageManager,
            cloudKeyShares.keys,
            cloudKeyShares,
            chainCode,
            fireEvents = true
        ) { fullKeys ->
            sendKeyTakeoverEvents(storageManager, fullKeys)

            finishTakeover(
                storageManager,
                fullKeysSet = fullKeys,
                callback = callback,
                error = PritelioError.FailedToTakeoverKeys,
                requestId = null
            )
        }
    }

    /**
     * Common exit for every takeover outcome. A null or empty set is replaced by one FullKey
     * holding the error, so the callback never gets an empty set. For example, a null set with
     * MissingAlgorithms delivers {FullKey(error = MissingAlgorithms)}.
     */
    private fun finishTakeover(
        storageManager: StorageManager,
        fullKeysSet: Set<FullKey>?,
        callback: (Set<FullKey>) -> Unit,
        error: PritelioError,
        requestId: String?,
    ) {
        // The in-memory key is removed before the caller gets the result.
        cleanupKeyFromMemory(storageManager)
        requestId?.let { PollingMessagesManager.stopPollingMessages(storageManager.deviceId, it) }

        callback((fullKeysSet.orEmpty().ifEmpty { hashSetOf(FullKey(error = error)) }))
    }

    private fun cleanupKeyFromMemory(storageManager: StorageManager) {
        Logger.i("$${storageManager.deviceId} - cleanup")
        rsaEncrypter.remove(TAKEOVER_KEY)
        Logger.i("${storageManager.deviceId} - removing key from memory")
    }

    /**
     * Builds one FullKey per requested key id, fails the whole export on missing chain code,
     * keychain items, secret keys or backup pairs, and skips single keys that fail their own
     * checks. It passes the rest to MPCTakeoverRepo, blocking until it finishes. Every exit ends
     * in callback with the FullKey set.
     */
    private fun exportFullKeysSync(
        storageManager: StorageManager,
        keyIds: Set<String>,
        cloudHexKeyShares: Map<String, Set<String>>,
        chainCodeHex: String,
        fireEvents: Boolean,
        callback: (Set<FullKey>) -> Unit,
    ) {
        val deviceId = storageManager.deviceId
        Logger.i("$deviceId - started exportFullKeys")

        // Only READY descriptors supply an algorithm, so a requested key that is not READY gets a
        // FullKey with a null algorithm.
        val keyIdToAlgorithmMap = HashMap<String, Algorithm>()
        storageManager.keyDescriptorSet.value()
            .filter { it.keyStatus == KeyStatus.READY }
            .forEach {
                val keyId = it.keyId
                val algorithm = it.algorithm
                if (keyId != null && algorithm != null) keyIdToAlgorithmMap[keyId] = algorithm
            }

        // These FullKey instances carry the per-key errors and are what the callback finally
        // receives, directly or through the MPC result.
        val keyIdFullKeyMap = HashMap<String, FullKey>()
        keyIds.forEach { keyId ->
            keyIdFullKeyMap[keyId] = FullKey(keyId = keyId, algorithm = keyIdToAlgorithmMap[keyId])
        }

        // Puts the same error on the result and on every key, because deliverResult passes only
        // the key set on to the caller.
        fun failExportWithError(
            deviceId: String,
            takeoverResult: MPCTakeoverResult,
            callback: (Set<FullKey>) -> Unit,
            error: PritelioError,
        ) {
            Logger.e("$deviceId - failed exportFullKeys. Error:$error")
            takeoverResult.error = error
            takeoverResult.fullKeysSet.forEach { it.error = error }
            deliverResult(takeoverResult, callback)
        }

        // The starting result holds one FullKey per requested keyId with no per-key error.
        // Whole-export failures deliver that set with their error on every key.
        var takeoverResult = MPCTakeoverResult(false, fullKeysSet = keyIdFullKeyMap.values.toSet())
        // Counts keys skipped in the validation loop, to detect the case where none is left to
        // export.
        var failedKeys = 0

        // Returns 1 so the caller can add it straight to failedKeys.
        fun markKeyExportFailed(
            deviceId: String,
            keyIdFullKeyMap: HashMap<String, FullKey>,
            keyId: String,
            error: PritelioError,
        ): Int {
            Logger.e("$deviceId - failed exportFullKeys. Error:$error")
            keyIdFullKeyMap[keyId]?.error = error
            return 1
        }

        try {
            // Checked first, so an empty chain code fails every key with MissingChainCode before
            // the keychain is read.
            if (chainCodeHex.isEmpty()) {
                failExportWithError(deviceId, takeoverResult, callback, PritelioError.MissingChainCode)
                return
            }

            // A null or empty map, whether from a load error or no stored items, fails every key
            // with MissingPrivateKeys.
            val keyIdToKeychainItem: HashMap<String, MPCSecretKeys>? = loadKeychainItems(storageManager, keyIds)

            if (keyIdToKeychainItem.isNullOrEmpty()) {
                failExportWithError(deviceId, takeoverResult, callback, PritelioError.MissingPrivateKeys)
                return
            }

            // The item is looked up by the storage manager's own keyId, not by a requested id; its
            // mpcSecretKeys map is then indexed by each requested key id.
            val secretKeys = keyIdToKeychainItem[storageManager.keyId]
                ?.mpcSecretKeys

            if (secretKeys.isNullOrEmpty()) {
                failExportWithError(deviceId, takeoverResult, callback, PritelioError.MissingPrivateKeys)
                return
            }

            // Backup pairs give each key's public key and algorithm; an empty list fails every key
            // with MissingPublicKeys.
            val backupPair = storageManager.backUpPair.value()

            if (backupPair.isEmpty()) {
                failExportWithError(deviceId, takeoverResult, callback, PritelioError.MissingPublicKeys)
                return
            }

            // Indexed by the transaction field, which is matched against key ids below; if two
            // pairs share a transaction, the later one wins.
            val transactionToMPCKey = backupPair.associateBy { it.transaction }
            val keyIdToKeyShareDataWrapper = HashMap<String, KeyShareDataWrapper>()
            // Checks each key in turn: local secret share, public key, algorithm, a non-empty
            // cloud share set, then every cloud share. The first failed check sets that key's
            // error and skips it, and the other keys go on.
            keyIds.forEach { keyId ->
                val cloudKeyShares = arrayListOf<ByteArray>()
                val keyIdSecretKey = secretKeys[keyId]

                // A null share or one made only of zero bytes counts as missing.
                if (keyIdSecretKey == null || keyIdSecretKey.isZeroBytes()) {
                    Logger.e("Missing secret private key for keyId: $keyId")
                    failedKeys += markKeyExportFailed(deviceId, keyIdFullKeyMap, keyId, PritelioError.MissingPrivateKey)
                    return@forEach
                }

                val mpcKey = transactionToMPCKey[keyId]

                if (mpcKey == null || mpcKey.publicKey.isNullOrEmpty()) {
                    Logger.e("Missing public key for keyId: $keyId")
                    failedKeys += markKeyExportFailed(deviceId, keyIdFullKeyMap, keyId, PritelioError.MissingPublicKey)
                    return@forEach
                }
                val algorithm = mpcKey.algorithm
                if (algorithm == null) {
                    Logger.e("Missing algorithm for keyId: $keyId")
                    failedKeys += markKeyExportFailed(deviceId, keyIdFullKeyMap, keyId, PritelioError.MissingAlgorithms)
                    return@forEach
                }
                val cloudHexShares = cloudHexKeyShares[keyId]
                if (cloudHexShares.isNullOrEmpty()) {
                    Logger.e("Missing cloud Hex KeyShares for keyId: $keyId")
                    failedKeys += markKeyExportFailed(deviceId, keyIdFullKeyMap, keyId, PritelioError.MissingCloudPrivateKeys)
                    return@forEach
                }
                // A single empty hex string fails the key even if other shares decoded; shares
                // already decoded are dropped with this key's local list. For example, {"ab12",
                // ""} gives MissingCloudPrivateKeys.
                var missingKeyShare = false
                for (share in cloudHexShares) {
                    if (share.isEmpty()) {
                        missingKeyShare = true
                        break
                    }
                    // If decoding throws, the catch below marks every key FailedToExportKeys.
                    cloudKeyShares.add(share.fromHexString())
                }
                if (missingKeyShare) {
                    Logger.e("Missing cloud Hex KeyShare for keyId: $keyId")
                    failedKeys += markKeyExportFailed(deviceId, keyIdFullKeyMap, keyId, PritelioError.MissingCloudPrivateKeys)
                    return@forEach
                }

                val keyShareData = KeyShareDataWrapper(
                    keyId = keyId,
                    algorithm = algorithm,
                    publicKey = mpcKey.publicKey,
                    cloudKeyShares = cloudKeyShares,
                    mobileKeyShareData = keyIdSecretKey
                )

                keyIdToKeyShareDataWrapper[keyId] = keyShareData
                // The algorithm index is converted only for the event, which is sent only on the
                // takeover path, where fireEvents is true.
                val sdkAlgo = SignatureAlgorithm.fromIndexToSDKAlgorithm(algorithm)
                if (fireEvents) EventManager.sendKeyTakeoverEvent(storageManager.context, deviceId, keyId, sdkAlgo, KeyTakeoverStatus.CLOUD_SHARES_VERIFIED)
            }

            // Because keyIds is a Set, failedKeys equals its size only when every key was skipped;
            // then the per-key errors are delivered without calling MPCTakeoverRepo. For example,
            // two keys both missing public keys give 2 == 2.
            if (failedKeys == keyIds.size) {
                Logger.w("$deviceId - We can't continue with exportFullKeys. All keys has errors")
                takeoverResult = MPCTakeoverResult(false, fullKeysSet = keyIdFullKeyMap.values.toSet())
                deliverResult(takeoverResult, callback)
                return
            }

            // runBlocking holds the current thread until the MPC export returns its result.
            val mpcTakeoverRepo = MPCTakeoverRepo(deviceId)
            takeoverResult = runBlocking {
                mpcTakeoverRepo.exportFullKeys(
                    keyIdToKeyShareDataWrapper,
                    chainCodeHex,
                    keyIdFullKeyMap
                )
            }

            // Both branches deliver the result's key set; they differ only in logging.
            if (takeoverResult.success) { // Export Success
                Logger.i("${storageManager.deviceId} - completed exportFullKeys")
                deliverResult(takeoverResult, callback)
            } else { // Export Error
                logExportFullKeysFailure(deviceId, takeoverResult, callback)
            }
        } catch (ex: Throwable) {
            Logger.e(ex, "Failed to export full keys")
            keyIdFullKeyMap.values.forEach { it.error = PritelioError.FailedToExportKeys }
            logExportFullKeysFailure(
                deviceId,
                MPCTakeoverResult(false, fullKeysSet = keyIdFullKeyMap.values.toSet(), error = PritelioError.FailedToExportKeys),
                callback)
        }
    }

    /**
     * Logs the result's error, then delivers its key set like any other result.
     */
    private fun logExportFullKeysFailure(
        deviceId: String,
        result: MPCTakeoverResult,
        callback: (Set<FullKey>) -> Unit,
    ) {
        Logger.e("$deviceId - failed exportFullKeys. Error:${result.error}")
        deliverResult(result, callback)
    }

    /**
     * The error callback only logs; the returned map, which may be null, is checked by the caller.
     */
    private fun loadKeychainItems(
        storageManager: StorageManager,
        keyIds: Set<String>,
    ): HashMap<String, MPCSecretKeys>? {
        val loader = ExistingKeysKeychainItemProvider()
        return loader.getKeys(storageManager, keyIds) { error ->
            error?.let { Logger.e("Failed to loadKeychainItems, error:$error") }
        }
    }

    /**
     * Only fullKeysSet reaches the caller; the success flag and the result-level error are
     * dropped, so failures have to be recorded on the keys.
     */
    private fun deliverResult(result: MPCTakeoverResult, callback: (Set<FullKey>) -> Unit) {
        callback(result.fullKeysSet)
    }

    /**
     * Reports only when reporting is enabled and the key data has an error; any exception is
     * caught and logged so reporting never stops the callback in deriveAssetKey.
     */
    private fun reportDeriveAssetKeyError(storageManager: StorageManager, keyData: KeyData) {
        try {
            val deviceId = storageManager.deviceId
            val pritelioClient = Pritelio.getInstance(deviceId)
            val error = keyData.error

            if (Reporter.isReportingEnabled() && null != error) {
                val name = error.javaClass.simpleName
                val errorString = error.errorString
                val errorCode = error.errorCode
                val internalErrorCode = error.internalErrorCode
                val metadata = keyData.getMetadata()
                val runningMethod = pritelioClient.runningMethod?.name

                Reporter.reportAsync(
                    storageManager.context,
                    deviceId = deviceId,
                    storageManager = storageManager,
                    type = name,
                    message = errorString,
                    code = errorCode,
                    internalErrorCode = internalErrorCode,
                    method = runningMethod,
                    metadata = metadata
                )
            }
        } catch (ex: Throwable) {
            Logger.e(ex, "Failed to reportDeriveAssetKeyError")
        }
    }

    /**
     * An empty set sends one ERROR event with no key id. Otherwise each key's status comes from
     * its error: none gives SUCCESS, KeyTakeoverTimeout gives TIMEOUT, and anything else gives
     * ERROR.
     */
    private fun sendKeyTakeoverEvents(storageManager: StorageManager, fullKeysSet: Set<FullKey>) {
        if (fullKeysSet.isEmpty()) EventManager.sendKeyTakeoverEvent(
            storageManager.context,
            storageManager.deviceId,
            keyTakeoverStatus = KeyTakeoverStatus.ERROR,
            error = PritelioError.FailedToTakeoverKeys
        )
        else {
            // Once an event reports isErrorEvent, every later event in this loop is sent with
            // shouldReportEvent = false. Only events up to and including the first error event are
            // reported.
            var canSend = true
            fullKeysSet.forEach { fullKey ->
                val takeoverStatus = when (fullKey.error) {
                    null -> KeyTakeoverStatus.SUCCESS
                    PritelioError.KeyTakeoverTimeout -> KeyTakeoverStatus.TIMEOUT
                    else -> KeyTakeoverStatus.ERROR
                }

                // The returned event decides, through isErrorEvent, whether later events in this
                // loop are still reported.
                val event = EventManager.sendKeyTakeoverEvent(
                    context = storageManager.context,
                    deviceId = storageManager.deviceId,
                    keyId = fullKey.keyId,
                    algorithm = fullKey.algorithm,
                    keyTakeoverStatus = takeoverStatus,
                    fullKey.error,
                    shouldReportEvent = canSend
                )
                if (event.isErrorEvent()) canSend = false
            }
        }
    }

    /**
     * Sends one report per key that has an error, if reporting is enabled. The try wraps the whole
     * loop, so one exception stops reports for the remaining keys.
     */
    private fun reportExportFullKeysErrors(storageManager: StorageManager, fullKeys: Set<FullKey>) {
        try {
            val deviceId = storageManager.deviceId
            val pritelioClient = Pritelio.getInstance(deviceId)

            fullKeys.forEach { fullKey ->
                val error = fullKey.error

                if (Reporter.isReportingEnabled() && null != error) {
                    val name = error.javaClass.simpleName
                    val errorString = error.errorString
                    val errorCode = error.errorCode
                    val internalErrorCode = error.internalErrorCode
                    val metadata = fullKey.getMetadata()
                    val runningMethod = pritelioClient.runningMethod?.name

                    Reporter.reportAsync(
                        storageManager.context,
                        deviceId = deviceId,
                        storageManager = storageManager,
                        type = name,
                        message = errorString,
                        code = errorCode,
                        internalErrorCode = internalErrorCode,
                        method = runningMethod,
                        metadata = metadata
                    )
                }
            }
        } catch (ex: Throwable) {
            Logger.e(ex, "Failed to reportExportFullKeysError")
        }
    }

    /**
     * Runs on the caller's thread. It logs and reports any error on the derived KeyData, then
     * always passes that KeyData to the callback.
     */
    fun deriveAssetKey(
        storageManager: StorageManager,
        extendedPrivateKey: String,
        bip44DerivationParams: Bip44DerivationParams,
        callback: (KeyData) -> Unit,
    ) {
        val deviceId = storageManager.deviceId
        Logger.i("$deviceId - started deriveAssetKey")

        val mpcTakeoverRepo = MPCTakeoverRepo(deviceId)
        val keyData: KeyData = mpcTakeoverRepo.deriveAssetKey(extendedPrivateKey, bip44DerivationParams)

        if (null != keyData.error) {
            val error = keyData.error
            Logger.e("$deviceId - failed to deriveAssetKey. Error:${error?.errorString}")
            Logger.e("$deviceId - derived key error:${keyData.error}")
            reportDeriveAssetKeyError(storageManager, keyData)
        }
        else Logger.i("$deviceId - completed deriveAssetKey")

        callback(keyData)
    }


    /**
     * Public export path: events are off, and per-key errors are reported before the keys reach
     * the callback, which runs on an IO thread of this scope.
     */
    fun exportFullKeys(
        storageManager: StorageManager,
        keyIds: Set<String>,
        cloudHexKeyShares: Map<String, Set<String>>,
        chainCodeHex: String,
        callback: (Set<FullKey>) -> Unit,
    ) {
        /**
         * Non-blocking: the export runs on a background thread of this scope.
         */
        launch {
            withContext(coroutineContext) {
                exportFullKeysSync(storageManager, keyIds, cloudHexKeyShares, chainCodeHex, fireEvents = false) { fullKeys ->
                    reportExportFullKeysErrors(storageManager, fullKeys)
                    callback(fullKeys)
                }
            }
        }
    }

    /**
     * Returns at once; the whole takeover runs in a coroutine on this scope's IO dispatcher.
     */
    fun takeover(storageManager: StorageManager, callback: (Set<FullKey>) -> Unit) {
        val deviceId = storageManager.deviceId
        Logger.i("$deviceId - started takeover")

        launch {
            withContext(coroutineContext) {
                runTakeover(storageManager, callback)
            }
        }
    }

    /**
     * Requires completed MPC. It then creates a FullKey and an INITIATED event for each READY
     * descriptor, signs a payload with the local RSA public key and an expiration, and requests
     * the takeover from the server. A valid response leads to TakeoverService, whose outcome
     * decides whether to finish with errors, keep polling or export the keys.
     */
    private fun runTakeover(storageManager: StorageManager, callback: (Set<FullKey>) -> Unit) {
        val deviceId = storageManager.deviceId
        // Declared outside the try so the catch can mark whichever keys were created before the
        // failure; requestId stays empty until the server returns one.
        var keyIdFullKeyMap = HashMap<String, FullKey>()
        var requestId = ""

        try {
            val context = storageManager.context
            if (!storageManager.mpcCompleted()) {
                val error = "$deviceId - failed to takeover. MPC not completed, there are no keys to takeover"
                Logger.e(error)
                val pritelioError = PritelioError.MissingAlgorithms
                EventManager.sendKeyTakeoverEvent(context, deviceId, keyTakeoverStatus = KeyTakeoverStatus.ERROR, error = pritelioError)
                finishTakeover(storageManager, null, callback, pritelioError, requestId)
            } else {
                // Create a full key for every ready key descriptor
                val keyIdToAlgorithmMap = storageManager.keyDescriptorSet.value()
                    .filter { it.keyStatus == KeyStatus.READY }
                    .onEach {
                        val keyId = it.keyId
                        val algorithm = it.algorithm

                        if (null != keyId) keyIdFullKeyMap[keyId] = FullKey(keyId = keyId, algorithm = algorithm)
                        // The INITIATED event is sent for every READY descriptor, including one
                        // without a keyId, which gets no entry in the map.
                        EventManager.sendKeyTakeoverEvent(context, deviceId, it.keyId, it.algorithm, KeyTakeoverStatus.INITIATED)
                    }
                val localKeyPair = rsaEncrypter.keyPair
                val keyedSignatureProvider = storageManager.keyedSignatureProvider

                // Add 45 seconds to the body as expiration for the request
                val expirationInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TakeoverRequest.TIMEOUT
                // Carries the PEM-encoded public half of rsaEncrypter's key pair, together with
                // the expiration.
                val takeoverPayload = TakeoverPayload(localKeyPair.public.encoded.toPemPublicKey(), expirationInSeconds)

                val takeoverRequestBody = TakeoverRequestBody().sign(
                    keyedSignerProvider = keyedSignatureProvider,
                    payload = takeoverPayload,
                )
                // Blocks this IO thread until the call finishes; the response is null if the call
                // threw.
                val response = runBlocking {
                    requestEndUserTakeover(storageManager, takeoverRequestBody, deviceId)
                }

                val takeoverResponse = response?.body()
                requestId = takeoverResponse?.requestId ?: ""

                // Fails on a non-successful response, a missing body, an empty request id or an
                // empty key list. A null response ends up here through the missing body and logs
                // "RequestId is missing".
                if ((response != null && !response.isSuccessful)
                    || takeoverResponse == null
                    || requestId.isEmpty()
                    || takeoverResponse.keys.isEmpty()
                ) {
                    val error = response?.error?.let { "Error:${response.error}" }
                        ?: "RequestId is missing"
                    Logger.e("$deviceId - failed to requestEndUserTakeover. $error")
                    // A null response error maps to FailedToRequestEndUserTakeover.
                    keyIdFullKeyMap.markAllKeysWithError(response?.error.toPritelioError())
                    sendKeyTakeoverEvents(storageManager, fullKeysSet = keyIdFullKeyMap.values.toSet())
                    // requestId is passed so that finishTakeover stops polling for it.
                    finishTakeover(storageManager, keyIdFullKeyMap.values.toSet(), callback, PritelioError.FailedToTakeoverKeys, requestId)
                } else {
                    val keys = takeoverResponse.keys
                    Logger.i("$deviceId - received :$requestId, keys: $keys")
                    // TakeoverService reports through the callback below. Only PENDING leaves the
                    // takeover open; the other outcomes end it.
                    val takeoverService = TakeoverService(context, deviceId, storageManager.keyedSignatureProvider)
                    takeoverService.takeover(
                        requestId,
                        preference = rsaEncrypter,
                        callback = { takeoverResult: TakeoverResult ->
                            when (takeoverResult) {
                                is TakeoverResult.TIMEOUT -> {
                                    Logger.e("$deviceId - Failed takeover timeout: ${takeoverResult.duration}")
                                    keyIdFullKeyMap.markAllKeysWithError(PritelioError.KeyTakeoverTimeout)
                                    sendKeyTakeoverEvents(storageManager, fullKeysSet = keyIdFullKeyMap.values.toSet())
                                    finishTakeover(storageManager, keyIdFullKeyMap.values.toSet(), callback, PritelioError.FailedToTakeoverKeys, requestId)
                                }

                                is TakeoverResult.SUCCESS -> {
                                    Logger.i("$deviceId -  Takeover success - calling export full keys")
                                    // Polling stops before export, which is why
                                    // handleTakeoverSuccess later finishes with a null requestId.
                                    PollingMessagesManager.stopPollingMessages(deviceId, requestId)
                                    handleTakeoverSuccess(storageManager, takeoverResult, callback)
                                }

                                is TakeoverResult.PENDING -> {
                                    // PENDING neither finishes nor calls back: it starts polling
                                    // for this request, and later outcomes use the entries rebuilt
                                    // below.
                                    PollingMessagesManager.listenForMPCMessages(context, deviceId, requestId, takeoverPending = true)
                                    keys.forEach {
                                        val keyId = it.keyId
                                        val sdkAlgo = SignatureAlgorithm.fromNameToSDKAlgorithm(it.algorithm)
                                        EventManager.sendKeyTakeoverEvent(context, deviceId, keyId, sdkAlgo, KeyTakeoverStatus.CLOUD_SHARES_REQUESTED)
                                        // Replaces or adds entries for the keys the server listed;
                                        // descriptor keys that the server did not list keep their
                                        // earlier entries.
                                        keyIdFullKeyMap[keyId] = FullKey(keyId = keyId, algorithm = sdkAlgo)
                                    }
                                }

                                is TakeoverResult.FAILURE -> {
                                    Logger.e("$deviceId - Failed takeover: ${takeoverResult.message}")
                                    keyIdFullKeyMap.markAllKeysWithError(PritelioError.FailedToTakeoverKeys)
                                    sendKeyTakeoverEvents(storageManager, fullKeysSet = keyIdFullKeyMap.values.toSet())
                                    finishTakeover(storageManager, keyIdFullKeyMap.values.toSet(), callback, PritelioError.FailedToTakeoverKeys, requestId)
                                }
                            }
                        })
                }
            }
        } catch (ex: Throwable) {
            // If the failure came before any key was created, the map is empty, so one generic
            // ERROR event is sent and the callback gets a single FullKey holding
            // FailedToTakeoverKeys.
            Logger.e(ex, "Failed to takeover")
            keyIdFullKeyMap.markAllKeysWithError(PritelioError.FailedToTakeoverKeys)
            sendKeyTakeoverEvents(storageManager, fullKeysSet = keyIdFullKeyMap.values.toSet())
            finishTakeover(storageManager, keyIdFullKeyMap.values.toSet(), callback, PritelioError.FailedToTakeoverKeys, requestId)
        }
    }

    /**
     * Runs the request synchronously on the IO dispatcher. A non-successful HTTP response is still
     * returned; only a thrown exception yields null.
     */
    private suspend fun requestEndUserTakeover(
        storageManager: StorageManager,
        takeoverRequestBody: TakeoverRequestBody,
        deviceId: String,
    ): Response<TakeoverResponse>? = withContext(Dispatchers.IO) {
        try {
            Api.with(storageManager).requestEndUserTakeover(takeoverRequestBody).execute()
        } catch (e: Throwable) {
            Logger.e(e, "$deviceId - failed to requestEndUserTakeover")
            null
        }
    }
}
