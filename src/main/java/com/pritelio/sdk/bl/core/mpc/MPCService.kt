/*
 * Runs multi-party computation key setup and transaction signing for one device, using keys loaded
 * from the keychain provider, a native MPCWrapper and an MPCSigner built from it. Setup and
 * signing both register listeners with IncomingMessagesManager. Each batch of incoming messages
 * runs as an MPCMessageHandler on a single-thread executor, and the handler's callbacks arm and
 * cancel timeouts, send replies through broadcastMessageResponse and end the flow. Setup keeps one
 * SetupKeysHandler per key, which reports through finishSetup. Signing keeps one service-level
 * timer and ends through finishTx, which counts its calls so only the first one reports. Message
 * ids go into a companion list that every instance shares, and destroy tears down listeners,
 * timers, native references, handlers and executors.
 */
package com.pritelio.sdk.bl.core.mpc

import android.content.Context

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.Callback
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.incoming.MPCListener
import com.pritelio.sdk.bl.core.server.incoming.MPCMessageCallback
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * context and deviceId select the StorageManager and IncomingMessagesManager that all flows use,
 * and timeoutSettings supplies the per-message-type duration for every timer in both the service
 * and its SetupKeysHandlers.
 */
class MPCService(
    val context: Context,
    val deviceId: String,
    val keychainItemsProvider: KeychainItemsProvider,
    val keyedSignatureProvider: KeyedSignatureProvider,
    val timeoutSettings: TimeoutSettings = TimeoutSettings()
    ) {

    /**
     * Replaced by createWrapper and by startTransactionSigning. destroy calls destroyRefs on it
     * but leaves the field set, and storePendingKeys reads whatever wrapper was set last.
     */
    var wrapper: MPCWrapper? = null
    /**
     * Replaced by each startSetup and startTransactionSigning call. Its playerId is read for the
     * MPC_ERROR_SETUP and MPC_ERROR_SIGNING rejection broadcasts, and destroy calls destroy on it
     * without clearing the field.
     */
    var signer: MPCSigner? = null

    /**
     * Setup message types whose start clears the key handler's first-message timer and its general
     * timer (see onBeginHandleMessage in startSetup). Other types only cancel a per-type timer.
     */
    private val messageTypes = arrayOf(
        MessageType.MPC_START_DERIVED_SETUP,
        MessageType.MPC_START_ADD_DEVICE,
        MessageType.CMP_ADD_USER,
        MessageType.STORE_CMP_SETUP_COMMITMENTS,
        MessageType.GENERATE_SETUP_PROOFS,
        MessageType.VERIFY_SETUP_PROOFS,
        MessageType.CREATE_CMP_SECRET,
    )

    private val storageManager = StorageManager.get(context, deviceId)
    /**
     * Every MPCListener this service obtained from incomingMessagesManager, kept so that destroy
     * can unregister each of them.
     */
    private val listeners = arrayListOf<MPCListener>()
    private val incomingMessagesManager = IncomingMessagesManager.getInstance(deviceId)

    /**
     * Signing-session timeout timer. A cancelled java.util.Timer cannot schedule again, so every
     * reset and reschedule installs a new Timer instead of reusing this one.
     */
    private var timer = Timer()
    /**
     * Keyed by keyId. startSetup replaces the whole map, and each handler's completion lambda
     * removes its own entry after the result is reported.
     */
    private var setupKeysHandlers = ConcurrentHashMap<String, SetupKeysHandler>()

    /**
     * Counts finishTx calls since the last resetState, and only the call that moves it to 1
     * reports a result. For example, a timeout fires and takes it to 1, then a late completion
     * calls finishTx, sees 2 and returns.
     */
    private val transactionSigningCount = AtomicInteger()
    /**
     * One single-thread executor per setup key or signing session, so the message batches of that
     * key or transaction run one after another. The list is synchronized because startSetup and
     * startTransactionSigning add to it while destroy drains it.
     */
    private val messageHandlerServices = Collections.synchronizedList(arrayListOf<ExecutorService>())

    init {
        // The lambda form builds the message only when debug logging evaluates it.
        Logger.d({ keychainItemsProvider.toString() })
    }

    /**
     * Builds the native bridge from pinCode and keyDataMap, wraps it, and stores the wrapper so
     * that storePendingKeys, startSetup's key counting and destroy work on this instance.
     */
    fun createWrapper(
        pinCode: CharArray,
        keyDataMap: HashMap<String, MPCSecretKeys>
    ): MPCWrapper {
        val mpcNativeBridge = MPCNativeBridge(context, deviceId, pinCode, keyDataMap)
        val mpc = MPCWrapper(mpcNativeBridge)
        wrapper = mpc
        return mpc
    }

    /**
     * Arms the signing timeout for the message type now awaited. When it fires, finishTx reports a
     * timeout for that type. The delay and the duration later reported in TxSigningResult.Timeout
     * both come from timeoutSettings.timeOutForMessageType.
     */
    private fun rescheduleTransactionMPCMessageTimer(
        messageType: MessageType,
        txId: String,
        callback: (TxSigningResult) -> Unit
    ) {
        Logger.i("$deviceId - txId: $txId messageType:$messageType - schedule new timer")
        timer = Timer()
        timer.schedule(
            TxMessageTimerTask(
                deviceId, messageType, txId
            ) {
                finishTx(
                    false,
                    messageType,
                    txId, callback,
                    signature = "",
                    TransactionResultParameters(isTimeout = true)
                )
            },
            timeoutSettings.timeOutForMessageType(messageType)
        )
    }

    /**
     * Cancels the current signing timer, which drops its scheduled timeout, and installs a fresh
     * Timer so a later rescheduleTransactionMPCMessageTimer has one that can still schedule.
     * messageId and txId are used only for logging.
     */
    private fun resetTimer(
        messageType: MessageType, messageId: String, txId: String
    ) {
        Logger.i("$deviceId - txId: $txId - messageType:$messageType - messageId: $messageId -reset timer")
        timer.cancel()
        timer.purge()
        timer = Timer()
    }

    /**
     * Sends a handler's PayloadResponse to the server and reports to callback as (success, server
     * error code, mapped MPC error). When pollNextMessage is true, a successful reply may carry
     * the next MPC message, and that message is passed straight to IncomingMessagesManager.
     */
    private fun broadcastMessageResponse(
        response: PayloadResponse,
        logTag: String,
        pollNextMessage: Boolean,
        callback: (Boolean, Int?, MPCMessageError?) -> Unit,
    ) {
        val transaction = response.payload.transaction
        Logger.i("$deviceId - $logTag - Response handled message: $transaction, next phase:${response.payload.phase}, pollNextMessage:$pollNextMessage")
        Logger.d({ "$deviceId - messageResponse:$response" })
        val api = Api.with(storageManager)
        // pollNextMessage is passed along in the broadcast message, and the reply body is read for
        // a following message only when it is true.
        api.broadcastMPCMessage(MPCBroadcastMessage(response, false, pollNextMessage), 3)
            .enqueue(object : Callback<BroadcastMPCMessageResponse> {

                // If the reply body holds a message, it is dispatched to IncomingMessagesManager
                // under keyId. If there is none, polling starts for keyId with isRetry set. Any
                // exception while doing either stops polling for that key.
                private fun handlePolledMessage(res: Response<BroadcastMPCMessageResponse>, keyId: String, phase: Phase) =
                    runCatching {
                        res.body()?.response?.let { mpcMessage ->
                            Logger.i("$deviceId - we received an mpc message after broadcasting previous message for $keyId, phase: $phase")
                            Logger.d({ "$deviceId - handlePolledMpcMessage: $mpcMessage" })
                            IncomingMessagesManager.getInstance(deviceId)
                                .handleIncomingMessage(mpcMessage, keyId) {
                                Logger.i("$deviceId - Handled polled mpc message ${mpcMessage.id} : $it for $keyId, messageType: ${mpcMessage.messageType}")
                            }
                        } ?: run {
                            Logger.i("$deviceId - No mpcMessage for $keyId, we need to start polling")
                            PollingMessagesManager.listenForMPCMessages(context, deviceId, keyId, isRetry = true)
                        }
                    }.onFailure { throwable ->
                        Logger.e("$deviceId - Failed to poll next mpc message for $keyId, phase: $phase", throwable)
                        PollingMessagesManager.stopPollingMessages(deviceId, keyId)
                    }

                // Success is reported to the handler's callback before any message carried in the
                // reply is handed on.
                override fun onResponse(
                    res: Response<BroadcastMPCMessageResponse>
                ) {
                    val phase = response.payload.phase
                    val tx = response.payload.transaction
                    Logger.i("$deviceId - tx:$tx - Successfully broadcast MPC Message next phase: $phase")
                    callback(true, null, null)
                    // The payload's transaction field serves as the polling key for both flows.
                    if (pollNextMessage) handlePolledMessage(res, keyId = tx, phase = phase)
                }

                override fun onFailure(t: Throwable?, error: ErrorResponse?) {
                    Logger.e("$deviceId, $logTag - Could not broadcast: ${response.payload.phase}, error: $error")
                    // Maps server codes to MPC errors: 1001 becomes IncompleteDeviceSetup and 1004
                    // becomes InvalidPhysicalDeviceId. For example, code 1004 gives
                    // callback(false, 1004, InvalidPhysicalDeviceId). Any other code, or a null
                    // error, passes the raw code with a null MPC error.
                    val isDeviceIncomplete = error?.code == 1001
                    val isDeviceIdInvalid = error?.code == 1004
                    val mpcError = when {
                        isDeviceIdInvalid -> InvalidPhysicalDeviceId
                        isDeviceIncomplete -> IncompleteDeviceSetup
                        else -> null
                    }
                    callback(false, error?.code, mpcError)
                }
            })
    }

    /**
     * Reports the outcome for the message id to IncomingMessagesManager. The completion flag is
     * only logged.
     */
    private fun updateMessageToHandled(message: MPCMessage, success: Boolean) {
        incomingMessagesManager.updateMessageToHandled(message.id, success) {
            Logger.i("$deviceId - incomingMessagesManager update ${message.type}->${message.id} complete: $it")
        }
    }

    /**
     * Cancels only the service-level signing timer. Setup timers belong to each SetupKeysHandler
     * and are cancelled through handler.destroy.
     */
    fun cancelTimers() {
        listOf(timer).forEach {
            it.cancel()
            it.purge()
        }
    }

    /**
     * Used when keys cannot be loaded or validated. It tears down all state first, then broadcasts
     * MPC_ERROR_SETUP with the current signer's playerId, or an empty id when there is no signer.
     */
    fun onSetupFailed(reason: String) {
        Logger.e("$deviceId - onSetupFailed for all keys, message: $reason")
        destroy()
        broadcastSetupError(signer?.playerId, reason)
    }

    /**
     * Reached through each SetupKeysHandler's onFinishedKeySetup, so it runs once per key result.
     * playerId is read before the callback runs. SUCCESS stops after the callback, and every other
     * result continues to handleSetupResult. Unlike finishTx, this path does not call the
     * service-level destroy.
     */
    fun finishSetup(callback: SetupCallback, resultType: SetupResult) {
        Logger.i("$deviceId - Finish setup, result: ${resultType.name}")
        val playerId = signer?.playerId
        callback.onSetupComplete(resultType)
        if (resultType is SetupResult.SUCCESS) {
            Logger.i("$deviceId - completed setup")
            return
        }
        handleSetupResult(resultType, playerId)
    }

    /**
     * CANCELLED and a FAILURE carrying InvalidPhysicalDeviceId return without broadcasting.
     * Timeout and other FAILURE results broadcast a formatted reason. Any other result type, such
     * as NoFirstMessage, reaches the else branch and broadcasts MPC_ERROR_SETUP with a null
     * reason.
     */
    private fun handleSetupResult(resultType: SetupResult, playerId: String?) {
        val errorMessage = when (resultType) {
            is SetupResult.CANCELLED -> {
                Logger.i("$deviceId - setup cancelled ${resultType.passwordError?.errorString}")
                return
            }
            is SetupResult.Timeout -> {
                // The seconds are truncated: a duration of 45500 ms logs as 45 seconds.
                val duration = TimeUnit.MILLISECONDS.toSeconds(resultType.duration)
                "$deviceId - Timeout: $duration seconds"
            }
            is SetupResult.FAILURE -> {
                if (resultType.error is InvalidPhysicalDeviceId) return
                "$deviceId - Failure Message setup: ${resultType.message}"
            }
            else -> null
        }
        errorMessage?.let { Logger.e(it) }
        broadcastSetupError(playerId, errorMessage)
    }

    /**
     * Sends a setup rejection with an empty transaction, phase MPC_ERROR_SETUP and an empty list.
     * No retry is made, and the server's answer is only logged.
     */
    private fun broadcastSetupError(playerId: String?, reason: String?) {
        val response = PayloadResponse.reject(
            playerId.orEmpty(),
            "",
            Phase.MPC_ERROR_SETUP,
            arrayListOf(),
            reason
        )
        Api.with(storageManager).broadcastMPCMessage(MPCBroadcastMessage(response))
            .enqueue(object : Callback<BroadcastMPCMessageResponse> {
                override fun onFailure(t: Throwable?, error: ErrorResponse?) {
                    Logger.i("$deviceId - Couldn't broadcast MPC_ERROR_SIGNING, error: ${error?.message}, code: ${error?.code}")
                }

                override fun onResponse(res: Response<BroadcastMPCMessageResponse>) {
                    Logger.i("$deviceId - Result of broadCastMsg for MPC_ERROR_SETUP - ${res.code()}")
                }
            })
    }

    /**
     * Lets a new signing session report once more through finishTx, and gives it a Timer that has
     * not been cancelled.
     */
    private fun resetState() {
        transactionSigningCount.set(0)
        timer = Timer()
    }

    /**
     * Runs from finishTx and onSetupFailed. It cancels timers, unregisters listeners, releases the
     * signer and native references, clears the shared handledMessages list, destroys the key
     * handlers and shuts down the executors. A throwable at any step is logged and swallowed, so
     * the steps after it are skipped.
     */
    fun destroy() {
        Logger.i("$deviceId - destroy")
        try {
            cancelTimers()
            listeners.toList().forEach {
                incomingMessagesManager.remove(it)
            }
            listeners.clear()
            timer.cancel()
            timer.purge()
            signer?.destroy()
            wrapper?.destroyRefs()
            // handledMessages lives in the companion object, so clearing it here also empties it
            // for every other MPCService instance.
            handledMessages.clear()
            setupKeysHandlers.values.toList().forEach {
                it.destroy()
            }
            setupKeysHandlers.clear()
            // Tasks already queued still run; the threads end after them.
            messageHandlerServices.toList().forEach { it.shutdown() }
            messageHandlerServices.clear()
        } catch (e: Throwable) {
            Logger.e("$deviceId - Failed to destroy", e)
        }
    }

    /**
     * The single exit of a signing session. The timer is cancelled on every call, and only the
     * first call since resetState destroys state and reports. Results take precedence in this
     * order: cancelled, success, timeout, stopped, a listed error class, then any other failure.
     * Cancelled, success and listed errors return early. Timeout, stopped and other failures then
     * broadcast an MPC_ERROR_SIGNING rejection.
     */
    fun finishTx(
        success: Boolean,
        messageType: MessageType,
        txId: String,
        callback: (TxSigningResult) -> Unit,
        signature: String = "",
        resultParameters: TransactionResultParameters = TransactionResultParameters()
    ) {
        Logger.i("$deviceId - start finishTx: $txId")
        // This runs before the duplicate check, so a repeated call still cancels whatever signing
        // timer is current.
        resetTimer(messageType, "", txId)
        val numberOfAttempts = transactionSigningCount.incrementAndGet()
        if (numberOfAttempts != 1) {
            Logger.w("$deviceId - Callback already handled transaction signing")
            return
        }
        // destroy runs before the callback, so when the caller hears the result, listeners are
        // already removed and executors are shut down.
        destroy()
        if (resultParameters.isCancelled) {
            Logger.i("$deviceId - $txId cancelled by user")
            callback(
                TxSigningResult.CANCELLED(
                    txId,
                    resultParameters.passwordError
                )
            )
            Logger.i("$deviceId - tx:$txId - result:CANCELLED")
            return
        }
        // Matched by exact class through it::class in errorList, so a subclass of these errors
        // falls through to the final else branch and is broadcast.
        val errorList = listOf(
            InvalidPhysicalDeviceId::class,
            TransactionStatusFailure::class,
            IncompleteDeviceSetup::class
        )
        if (success) {
            Logger.i("$deviceId -  Tx:$txId Succeeded")
            callback(
                TxSigningResult.SUCCESS(txId, signature)
            )
            Logger.i("$deviceId, tx:$txId - result:SUCCESS")
            return
        }
        Logger.i("$deviceId - Tx:$txId failed")
        when {
            resultParameters.isTimeout -> {
                Logger.i("$deviceId, txId:$txId - result:Timeout")
                callback(
                    TxSigningResult.Timeout(
                        txId,
                        timeoutSettings.timeOutForMessageType(messageType)
                    )
                )
            }
            resultParameters.isSigningStopped -> {
                Logger.e("$deviceId - txId:$txId, Signing stopped")
                callback(TxSigningResult.STOPPED(txId))
            }
            // These errors come from the server or from a stop or failure message, and they report
            // FAILURE without sending a rejection.
            resultParameters.error?.let { it::class in errorList } == true -> {
                Logger.e("$deviceId - txId:$txId, error: ${resultParameters.error}")
                callback(TxSigningResult.FAILURE(txId, resultParameters.error))
                return
            }
            else -> {
                Logger.i("$deviceId - txId:$txId, error: ${resultParameters.error}")
                callback(TxSigningResult.FAILURE(txId, resultParameters.error))
            }
        }

        // A timeout reason uses the same per-type duration that was reported, truncated to
        // seconds. For example, 60000 ms gives "Timeout: 60 seconds". Any other failure names the
        // txId.
        val errorMessage = if (resultParameters.isTimeout) {
            val timeOutForMessageType =
                timeoutSettings.timeOutForMessageType(messageType)
            val durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(
                timeOutForMessageType
            )
            "Timeout: $durationInSeconds seconds"
        } else {
            "Failure Message signing: $txId"
        }
        // The playerId comes from the signer field, which destroy does not clear. It is empty when
        // no signer was ever set.
        val id = signer?.playerId.orEmpty()
        Logger.e("$deviceId - rejecting transaction $txId, playerId: $id, reason: $errorMessage")
        val response = PayloadResponse.reject(
            id, txId, Phase.MPC_ERROR_SIGNING, arrayListOf(), errorMessage
        )
        Api.with(storageManager).broadcastMPCMessage(MPCBroadcastMessage(response))
            .enqueue(object : Callback<BroadcastMPCMessageResponse> {
                override fun onFailure(t: Throwable?, error: ErrorResponse?) {
                    Logger.e("$deviceId - Couldn't broadcast MPC_ERROR_SIGNING, error: ${error?.message}, code: ${error?.code}")
                }

                override fun onResponse(res: Response<BroadcastMPCMessageResponse>) {
                    Logger.i("$deviceId - Result of broadCastMsg for MPC_ERROR_SIGNING - ${res.code()}")
                }
            })
    }

    /**
     * The error callback is a no-op, so only a null result counts as failure. onSetupFailed then
     * destroys state and broadcasts, but null is still returned and the caller must check it.
     */
    fun loadEnrollPlayer(pinCode: CharArray): HashMap<String, MPCSecretKeys>? {
        val keysData = keychainItemsProvider.get(context, pinCode, storageManager) {}
        if (keysData == null) {
            onSetupFailed("$deviceId - Missing enroll player key")
        }
        return keysData
    }

    /**
     * Stricter than loadEnrollPlayer: an error passed to the lambda fails the load even when data
     * comes back. loadError is read right after get returns, so it counts only if the provider
     * calls the lambda before returning.
     */
    fun loadExistingKeys(pinCode: CharArray): HashMap<String, MPCSecretKeys>? {
        var loadError: PasswordError? = null
        val keysData = keychainItemsProvider.get(context, pinCode, storageManager) {
            loadError = it
            it?.let {
                Logger.e("$deviceId - ${it.errorString}")
            }
        }
        if (keysData == null || loadError != null) {
            onSetupFailed("$deviceId - Failed to load existing keys")
            return null
        }
        return keysData
    }

    /**
     * Builds a wrapper, using the deviceId characters as its pin, and a signer, then sets up each
     * key independently. Each key gets a handler, an executor, a first-message timeout and a
     * listener. The callback receives onSetupPending and onSetupStarted per key, and one
     * onSetupComplete through finishSetup for each key's result.
     */
    fun startSetup(
        callback: SetupCallback,
        firstMessageType: MessageType = MessageType.MPC_START_DERIVED_SETUP,
        keyIdsToSetup: HashSet<String>,
        keyDataMap: HashMap<String, MPCSecretKeys>,
        pollNextMessage: Boolean = true
    ) {
        Logger.i("$deviceId - startSetup with firstMessageType: $firstMessageType, keyIdsToSetup: $keyIdsToSetup, pollNextMessage: $pollNextMessage")
        val mpc = createWrapper(deviceId.toCharArray(), keyDataMap)
        val signer = MPCSignerFactory.instance.create(
            context,
            deviceId,
            mpc,
            keyedSignatureProvider
        )

        this.signer = signer
        this.resetState()
        // keyIdsToSetup is a HashSet, so each keyId gets exactly one handler, executor and
        // listener in this map.
        setupKeysHandlers = ConcurrentHashMap()
        keyIdsToSetup.forEach { keyId ->
            wrapper?.addExpectedKeyCount(keyId)
            // Messages for this key run one batch at a time in the order they were queued, while
            // different keys run on separate threads.
            val messageHandlerService = Executors.newSingleThreadExecutor().also { messageHandlerServices.add(it) }
            // The handler calls this after destroying its own timers and listener. The result is
            // reported first, and the entry is removed afterwards.
            val handler = SetupKeysHandler(deviceId, timeoutSettings, incomingMessagesManager, keyId) {
                    inCallback: SetupCallback, resultType: SetupResult ->
                finishSetup(inCallback, resultType)
                // The handler removes itself only after finishSetup has reported the result.
                setupKeysHandlers.remove(keyId)
            }
            setupKeysHandlers[keyId] = handler
            // If no message arrives within the first message type's timeout, the handler reports
            // NoFirstMessage, which handleSetupResult broadcasts with a null reason.
            handler.startMPCFirstMessageTimeoutTimer(callback, firstMessageType)
            Logger.d({ "$deviceId - Adding listener to startSetup for keyId: $keyId" })
            val mpcListener = incomingMessagesManager.getMPCListener("SETUP_TYPES", keyId, object : MPCMessageCallback {
                @Suppress("LongMethod")
                override fun handleIncomingMessage(mpcMessages: Array<MPCMessage>) {
                    val messageType = firstMessageType
                    // only messages of the first message type report onSetupStarted
                    val validMessages = mpcMessages.filter { it.type == messageType }
                    Logger.i("$deviceId startSetup, expected keyCount:${wrapper?.getExpectedKeyCount()}")
                    Logger.i("$deviceId - queuing next message for startSetup")
                    try {
                        Logger.i("messageHandlerService: $messageHandlerService messageType: ${mpcMessages.map { it.type }}")
                        // execute throws RejectedExecutionException once destroy has shut the
                        // executor down, and the catch below turns that into a setup failure for
                        // this key.
                        messageHandlerService.execute(
                            MPCMessageHandler(signer, mpcMessages, object : MPCMessageHandlerCallback {
                                // Answers from the shared handledMessages list, so an id that was
                                // begun in any session of any instance counts as handled until
                                // destroy clears the list.
                                override fun isMessageHandled(mpcMessage: MPCMessage): Boolean {
                                    val isMessageHandled = handledMessages.contains(mpcMessage.id)
                                    Logger.i("$deviceId - is message:${mpcMessage.type}->${mpcMessage.id} handled: $isMessageHandled")
                                    return isMessageHandled
                                }

                                // Each call adds another per-type timer, so one message type can
                                // hold several pending timers. cancelMPCMessageTimeoutTimer stops
                                // them one per message.
                                override fun onAwaitNextMessage(messageType: MessageType) {
                                    Logger.i("$deviceId - awaiting next message:$messageType")
                                    handler.scheduleMPCMessageTimeoutTimer(messageType, callback)
                                }

                                // Removes the id so that the same message counts as not handled
                                // when it is handled again after the download.
                                override fun onBeginHandleLinkMessage(mpcMessage: MPCMessage) {
                                    Logger.i("$deviceId - awaiting download of messageType: ${mpcMessage.type} , id:${mpcMessage.id}")
                                    handledMessages.remove(mpcMessage.id)
                                }

                                // Records the id, stops the timers this message type ends, and
                                // reports onSetupStarted for messages of the first type that carry
                                // a payload. The id reported depends on the type: CMP_ADD_USER
                                // reports the payload transaction, MPC_START_ADD_DEVICE reports
                                // newKeyId, and any other type reports this keyId.
                                override fun onBeginHandleMessage(mpcMessage: MPCMessage) {
                                    Logger.i("$deviceId - begin handle message:${mpcMessage.messageType}")
                                    handledMessages.add(mpcMessage.id)
                                    if (messageTypes.contains(mpcMessage.type)) {
                                        handler.clearTimeoutTimer()
                                    }
                                    handler.cancelMPCMessageTimeoutTimer(mpcMessage.type, mpcMessage.id)
                                    if (validMessages.contains(mpcMessage)) {
                                        mpcMessage.payload?.let {
                                            when (mpcMessage.type) {
                                                MessageType.CMP_ADD_USER -> {
                                                    callback.onSetupStarted(it.transaction, it.algorithm)
                                                }
                                                MessageType.MPC_START_ADD_DEVICE -> {
                                                    callback.onSetupStarted(it.newKeyId, it.algorithm)
                                                }
                                                else -> {
                                                    callback.onSetupStarted(keyId, it.algorithm)
                                                }
                                            }
                                        }
                                    }
                                }

                                // Marks the message handled on the server. MPC_START_ADD_DEVICE
                                // ends setup with success and an empty list. CREATE_CMP_SECRET
                                // ends it with the signer's pairs, or with failure when there are
                                // none. Any other type only logs, and setup keeps waiting for
                                // further messages.
                                override fun onCompleteHandleMessage(mpcMessage: MPCMessage) {
                                    Logger.i("$deviceId - successfully completed message handling ${mpcMessage.type} - ${mpcMessage.id}")
                                    updateMessageToHandled(mpcMessage, true)
                                    when (mpcMessage.type) {
                                        MessageType.MPC_START_ADD_DEVICE -> {
                                            handler.finishSetup(callback, resultType = SetupResult.SUCCESS(arrayListOf(), keyId))
                                        }
                                        MessageType.CREATE_CMP_SECRET -> {
                                            // Reads the service's current signer field, not the
                                            // signer captured for this setup. A later startSetup
                                            // or signing session replaces that field.
                                            val keyInfos = this@MPCService.signer?.pairToBackUp
                                            if (keyInfos.isNullOrEmpty()) {
                                                val errorMessage = "$deviceId - No pair to back up: ${mpcMessage.type.name}"
                                                handler.finishSetup(callback, resultType = SetupResult.FAILURE(
                                                    message = errorMessage,
                                                    keyId = keyId
                                                ))
                                            } else {
                                                // The CMP key flag is set in storage before success
                                                // is reported.
                                                storageManager.hasCMPKey.set(true)
                                                // Copied and reported under the signer's lock, so with keys finishing
                                                // together the last report holds every key's pair.
                                                synchronized(keyInfos) {
                                                    handler.finishSetup(callback, SetupResult.SUCCESS(ArrayList(keyInfos), keyId))
                                                }
                                            }
                                        }
                                        else -> {
                                            Logger.i("$deviceId - Completed message: ${mpcMessage.type} - messageId: ${mpcMessage.id}")
                                        }
                                    }
                                }
                                override fun onDestroyed(messageType: MessageType) {
                                    Logger.i("$deviceId - mpc ended with:$messageType")
                                }

                                // The key's setup ends with a failure that carries the mapped
                                // error. handleSetupResult broadcasts it unless the error is
                                // InvalidPhysicalDeviceId. After that, the message is marked
                                // failed on the server.
                                override fun onErrorHandleMessage(
                                    mpcMessage: MPCMessage,
                                    errorCode: Int?,
                                    error: MPCMessageError?
                                ) {
                                    Logger.i("$deviceId - Error handle message: ${mpcMessage.type},  message id: ${mpcMessage.id}")
                                    handler.finishSetup(callback, resultType =  SetupResult.FAILURE(
                                        message = mpcMessage.type.name,
                                        keyId = keyId,
                                        error = error
                                    ))
                                    updateMessageToHandled(mpcMessage, false)
                                }

                                // Inside this method, callback is the broadcast-result lambda, not
                                // the SetupCallback of startSetup. Setup replies always use
                                // startSetup's pollNextMessage.
                                override fun onResponseHandleMessage(
                                    response: PayloadResponse,
                                    callback: (Boolean, Int?, MPCMessageError?) -> Unit
                                ) {
                                    broadcastMessageResponse(
                                        response, "MPC SETUP", pollNextMessage, callback
                                    )
                                }
                            })
                        )
                    } catch (error: Throwable) {
                        // Reached when execute rejects the task, for example after destroy has
                        // shut the executor down. Only this key's setup fails.
                        Logger.e("Failed to handle MPC message", error)
                        handler.finishSetup(callback, resultType =  SetupResult.FAILURE(
                            message = "Failed to handle MPC message",
                            keyId = keyId
                        ))
                    }
                }

                // Ends this key's setup with a failure named after the message type, which
                // handleSetupResult then broadcasts.
                override fun handleInvalidMessage(mpcMessage: MPCMessage) {
                    Logger.i("$deviceId - handle invalid message: ${mpcMessage.type},  message id: ${mpcMessage.id}")
                    handler.finishSetup(callback, resultType =  SetupResult.FAILURE(
                        message = mpcMessage.type.name,
                        keyId = keyId
                    ))
                }

                // The server stopped the flow. The failure carries the error, so handleSetupResult
                // skips the broadcast only for InvalidPhysicalDeviceId.
                override fun stopMPCFlow(error: MPCMessageError) {
                    Logger.i("$deviceId - stopMPCFlow - failed startSetup keyId:$keyId")
                    val setupResult = SetupResult.FAILURE(keyId = keyId, error = error)
                    handler.finishSetup(callback, setupResult)
                }
            })
            // The listener is kept in the service list for destroy and in the handler, so that
            // handler.destroy can unregister just this key.
            this.listeners.add(mpcListener)
            handler.setMPCListener(mpcListener)
            callback.onSetupPending(keyId)
        }
    }

    fun startTransactionSigning(
        pinCode: CharArray = storageManager.deviceId.toCharArray(),
        txId: String,
        callback: (TxSigningResult) -> Unit
    ) {
        // resetState zeroes the finishTx counter for this session and replaces the timer. It must
        // run before the keychain load, whose failures report through finishTx, and before
        // rescheduleTransactionMPCMessageTimer, or the first timeout would be scheduled on a
        // timer that is then dropped.
        this.resetState()
        // A keychain error reports CANCELLED with the password error. If get then also returns
        // null, the second finishTx call below takes the counter to 2 and returns without a second
        // report.
        val keyDataMap: HashMap<String, MPCSecretKeys>? = keychainItemsProvider.get(
            context,
            pinCode,
            storageManager
        ) {
            finishTx(
                false,
                MessageType.MPC_START_SIGNING,
                txId,
                callback,
                signature = "",
                TransactionResultParameters(
                    passwordError = it,
                    isCancelled = true
                )
            )
        }
        if (keyDataMap == null) {
            finishTx(
                false,
                MessageType.MPC_START_SIGNING,
                txId,
                callback,
                signature = "",
                TransactionResultParameters()
            )
            return
        }
        // Built directly with the caller's pinCode, unlike startSetup, which builds it through
        // createWrapper with the deviceId characters as the pin.
        val mpc = MPCWrapper(MPCNativeBridge(context, deviceId, pinCode, keyDataMap))
        wrapper = mpc
        val signer = MPCSignerFactory.instance.create(
            context,
            deviceId,
            mpc,
            keyedSignatureProvider
        )
        this.signer = signer
        // The first timeout waits for MPC_START_SIGNING. Each message start cancels it, and
        // onAwaitNextMessage re-arms it for the next type.
        rescheduleTransactionMPCMessageTimer(MessageType.MPC_START_SIGNING, txId, callback)
        // Registered before the listener exists, so the listener's messages for this txId run one
        // batch at a time on it.
        val messageHandlerService = Executors.newSingleThreadExecutor().also { messageHandlerServices.add(it) }
        // Registered under txId with no key id.
        val mpcListener = incomingMessagesManager.getMPCListener(txId, null, object : MPCMessageCallback {
            override fun handleIncomingMessage(mpcMessages: Array<MPCMessage>) {
                Logger.i("$deviceId - queuing next message startTransactionSigning:$txId")
                messageHandlerService.execute(
                    MPCMessageHandler(signer, mpcMessages, object : MPCMessageHandlerCallback {
                        // A repeat is logged as an error. The result comes from the shared
                        // handledMessages list.
                        override fun isMessageHandled(mpcMessage: MPCMessage): Boolean {
                            val isMpcMessageHandled = handledMessages.contains(mpcMessage.id)
                            val logMessage = "$deviceId - tx:$txId - message:${mpcMessage.type}->${mpcMessage.id} handled: $isMpcMessageHandled"
                            if (isMpcMessageHandled) {
                                Logger.e(logMessage)
                            } else {
                                Logger.i(logMessage)
                            }
                            return isMpcMessageHandled
                        }

                        // No timeout is armed while SIGNATURE or S_BROADCAST is awaited. The
                        // previous timer was already cancelled when the current message began, so
                        // those waits have no limit from this service.
                        override fun onAwaitNextMessage(messageType: MessageType) {
                            Logger.i("$deviceId - awaiting next message:$messageType")
                            if (
                                !(messageType == MessageType.SIGNATURE ||
                                    messageType == MessageType.S_BROADCAST)
                            ) {
                                rescheduleTransactionMPCMessageTimer(messageType, txId, callback)
                            }
                        }

                        override fun onBeginHandleLinkMessage(mpcMessage: MPCMessage) {
                            Logger.i("$deviceId - awaiting download of messageType: ${mpcMessage.type} , id:${mpcMessage.id}")
                            handledMessages.remove(mpcMessage.id)
                        }

                        // STARTED is reported for the MPC_START_SIGNING message. Recording the id
                        // and cancelling the timer happen for every message.
                        override fun onBeginHandleMessage(mpcMessage: MPCMessage) {
                            if (mpcMessage.messageType == MessageType.MPC_START_SIGNING) {
                                callback(
                                    TxSigningResult.STARTED(txId = txId)
                                )
                            }
                            handledMessages.add(mpcMessage.id)
                            resetTimer(mpcMessage.type, mpcMessage.id, txId)
                        }

                        // GET_CMP_SIGNATURE and S_BROADCAST end with success and an empty
                        // signature. MPC_STOP_SIGNING and TRANSACTION_FAILURE end with
                        // TransactionStatusFailure, which is in finishTx's error list, so no
                        // rejection is sent. These calls use the message's own txId, falling back
                        // to an empty string.
                        override fun onCompleteHandleMessage(mpcMessage: MPCMessage) {
                            Logger.i("$deviceId, tx:$txId - successfully completed message handling ${mpcMessage.type} - ${mpcMessage.id}")
                            when (mpcMessage.type) {
                                MessageType.GET_CMP_SIGNATURE, MessageType.S_BROADCAST -> {
                                    finishTx(
                                        true,
                                        mpcMessage.type,
                                        mpcMessage.txId ?: "",
                                        callback,
                                        signature = "",
                                        TransactionResultParameters()
                                    )
                                }
                                MessageType.MPC_STOP_SIGNING, MessageType.TRANSACTION_FAILURE -> {
                                    finishTx(
                                        false,
                                        mpcMessage.type,
                                        mpcMessage.txId ?: "",
                                        callback,
                                        signature = "",
                                        TransactionResultParameters(
                                            error = TransactionStatusFailure()
                                        )
                                    )
                                }
                                else -> {
                                    Logger.d({ "$deviceId - tx:$txId Completed message: ${mpcMessage.type} - messageId: ${mpcMessage.id}" })
                                }
                            }
                            Logger.d({ "$deviceId - tx:$txId calling updateMessageToHandled" })
                            // This runs after finishTx may have destroyed the session. The task
                            // already running still completes, because executor shutdown does not
                            // stop it.
                            updateMessageToHandled(mpcMessage, true)
                        }

                        override fun onDestroyed(messageType: MessageType) {
                            Logger.i("$deviceId - mpc ended with:$messageType")
                        }

                        // Code 1001 is passed on as isDeviceIncomplete, and the mapped error
                        // decides in finishTx whether a rejection is broadcast. The message is
                        // marked failed after the result is reported.
                        override fun onErrorHandleMessage(
                            mpcMessage: MPCMessage,
                            errorCode: Int?,
                            error: MPCMessageError?
                        ) {
                            val isDeviceIncomplete = errorCode == 1001
                            Logger.i("$deviceId - tx:$txId Failed startTransactionSigning ${mpcMessage.type} ->${mpcMessage.id}, code: $errorCode, isDeviceIncomplete: $isDeviceIncomplete")
                            finishTx(
                                false,
                                mpcMessage.type,
                                txId,
                                callback,
                                signature = "",
                                TransactionResultParameters(
                                    isDeviceIncomplete = isDeviceIncomplete,
                                    error = error
                                )
                            )
                            updateMessageToHandled(mpcMessage, false)
                        }

                        // Inside this method, callback is the broadcast-result lambda. The next
                        // message is polled for every phase except SIGNATURE.
                        override fun onResponseHandleMessage(
                            response: PayloadResponse,
                            callback: (Boolean, Int?, MPCMessageError?) -> Unit
                        ) {
                            broadcastMessageResponse(
                                response,
                                "tx:$txId",
                                response.payload.phase != Phase.SIGNATURE,
                                callback
                            )
                        }
                    })
                )
            }

            // The result has no error, so finishTx reports FAILURE and broadcasts a "Failure
            // Message signing" rejection.
            override fun handleInvalidMessage(mpcMessage: MPCMessage) {
                Logger.i("$deviceId - tx:$txId Failed startTransactionSigning ${mpcMessage.type} ->${mpcMessage.id}")
                finishTx(
                    false,
                    mpcMessage.type,
                    txId, callback,
                    signature = "",
                    TransactionResultParameters()
                )
            }

            // Reported under MPC_START_SIGNING whatever message was in progress. The rejection is
            // skipped only when error is one of finishTx's listed classes.
            override fun stopMPCFlow(error: MPCMessageError) {
                Logger.i("$deviceId - stopMPCFlow - tx:$txId failed startTransactionSigning")
                finishTx(
                    false,
                    MessageType.MPC_START_SIGNING,
                    txId, callback,
                    signature = "",
                    TransactionResultParameters(
                        error = error
                    )
                )
            }
        })
        this.listeners.add(mpcListener)
        // PENDING is reported only after the listener is registered and the first timeout is
        // armed.
        callback(TxSigningResult.PENDING(txId = txId))
    }

    /**
     * Returns false both when no wrapper has been created and when the wrapper fails to store.
     */
    fun storePendingKeys(): Boolean {
        wrapper?.let {
            val isKeyStored = it.storePendingKeys()
            if (isKeyStored) return true
        }
        return false
    }

    /**
     * Reads the secret-key map stored under storageManager.keyId, then checks each requested keyId
     * in order. An empty request list, a missing map, a null entry or bytes that pass isZeroBytes
     * each call onSetupFailed, which destroys state and broadcasts, and return false. The check
     * stops at the first missing key.
     */
    fun validateExistingPrivateKeys(
        keyIdsToValidate: List<String>,
        keyDataMap: HashMap<String, MPCSecretKeys>
    ): Boolean {
        if (keyIdsToValidate.isEmpty()) {
            onSetupFailed("$deviceId - Missing existing keyIds")
            return false
        }
        Logger.i("$deviceId - we need to validate the secret keys")
        val secretKeys = keyDataMap[storageManager.keyId]?.mpcSecretKeys
        if (secretKeys.isNullOrEmpty()) {
            onSetupFailed("$deviceId - Missing private keys")
            return false
        }
        keyIdsToValidate.forEach {
            val keyBytes = secretKeys[it]
            if (keyBytes == null || keyBytes.isZeroBytes()) {
                onSetupFailed("$deviceId - Missing private key for keyId: $it")
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * Shared by every MPCService instance and by both setup and signing. The list is
         * synchronized, lookups and removals scan it, and destroy on any instance empties it.
         */
        val handledMessages: MutableList<String> = Collections.synchronizedList(arrayListOf())
    }

    /**
     * Holds one key's setup timers and its listener. A first-message timer, a general timer and
     * lists of per-type CancellableTimers can each end setup, and finishSetup always destroys all
     * of them before passing the result to onFinishedKeySetup.
     */
    class SetupKeysHandler(
        private val deviceId: String,
        private val timeoutSettings: TimeoutSettings,
        private val incomingMessagesManager: IncomingMessagesManager,
        private val keyId: String,
        val onFinishedKeySetup: (SetupCallback, SetupResult) -> Unit
    ) {
        private var mpcListener: MPCListener? = null
        private var timer = Timer()
        private var firstMessageTimer = Timer()
        /**
         * A list per type, because onAwaitNextMessage may schedule several timers for the same
         * type before messages arrive.
         */
        private var timersByMessageType = hashMapOf<MessageType, ArrayList<CancellableTimer>>()

        /**
         * Walks the type's timers in order. If a cancelled timer already carries this messageId,
         * the message was seen before and nothing is done. Other cancelled timers are skipped. The
         * first live timer is cancelled and tagged with messageId. For example, with [A cancelled
         * as m1, B live], message m2 cancels B, and message m1 arriving again stops at A.
         */
        fun cancelMPCMessageTimeoutTimer(
            messageType: MessageType,
            messageId: String
        ) {
            timersByMessageType[messageType].let { timers ->
                if (timers.isNullOrEmpty()) {
                    Logger.d({
                        "$messageType timer is not set"
                    })
                    return
                }
                timers.forEach {
                    when {
                        it.id == messageId && it.isCancelled -> {
                            Logger.i("$deviceId - Already cancelled timer for: $messageType, id:$messageId")
                            return
                        }
                        it.isCancelled -> {
                            // check next timer
                        }
                        else -> {
                            Logger.i("$deviceId - cancelled timeout timer for $messageType")
                            it.id = messageId
                            it.cancel()
                            it.purge()
                            return
                        }
                    }
                }
            }
        }
        /**
         * Cancels the first-message timer and the general timer. Neither can schedule again, so
         * startMPCFirstMessageTimeoutTimer creates a new first-message timer.
         */
        fun clearTimeoutTimer() {
            listOf(firstMessageTimer, timer).forEach {
                it.cancel()
                it.purge()
            }
        }

        /**
         * Per-type timers are cancelled but not purged. The listener is removed even when
         * setMPCListener has not yet been called, in which case the value passed is null.
         */
        fun destroy() {
            Logger.i("$deviceId - destroy for keyId: $keyId")
            clearTimeoutTimer()
            timersByMessageType.values.flatten().forEach { it.cancel() }
            incomingMessagesManager.remove(mpcListener)
        }

        /**
         * destroy runs first, so this handler's timers and listener are gone before the result
         * reaches the service.
         */
        fun finishSetup(callback: SetupCallback, resultType: SetupResult) {
            destroy()
            onFinishedKeySetup(callback, resultType)
        }

        /**
         * Each call adds a new CancellableTimer. When it fires, setup ends with a Timeout that
         * carries the same per-type duration it waited.
         */
        fun scheduleMPCMessageTimeoutTimer(
            messageType: MessageType,
            callback: SetupCallback
        ) {
            val timer = CancellableTimer()
            timer.schedule(
                MPCMessageTimerTask(
                    deviceId,
                    messageType,
                    "MPC Message"
                ) {
                    val setupResult = SetupResult.Timeout(
                        duration = timeoutSettings.timeOutForMessageType(messageType),
                        keyId = keyId
                    )
                    finishSetup(callback, setupResult)
                },
                timeoutSettings.timeOutForMessageType(messageType)
            )
            (timersByMessageType[messageType] ?: arrayListOf()).let {
                it.add(timer)
                timersByMessageType[messageType] = it
            }
            Logger.i("$deviceId - scheduled timeout timer for:$messageType")
        }

        fun setMPCListener(mpcListener: MPCListener) {
            this.mpcListener = mpcListener
        }

        /**
         * Creates a new Timer every time, so the call still works after clearTimeoutTimer has
         * cancelled the previous one. When it fires, setup ends with NoFirstMessage for this key.
         */
        fun startMPCFirstMessageTimeoutTimer(
            callback: SetupCallback,
            firstMessageType: MessageType
        ) {
            firstMessageTimer = Timer()
            firstMessageTimer.schedule(
                MPCMessageTimerTask(
                    deviceId,
                    firstMessageType,
                    firstMessageType.name
                ) {
                    val setupResult = SetupResult.NoFirstMessage(
                        keyId
                    )
                    finishSetup(callback, setupResult)
                },
                timeoutSettings.timeOutForMessageType(
                    firstMessageType
                )
            )
        }
    }
}
