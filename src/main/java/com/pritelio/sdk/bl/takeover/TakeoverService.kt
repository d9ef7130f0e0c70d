/*
 * Runs one key-takeover exchange per call to takeover and reports the result through a callback.
 * takeover builds a signer around a new MPCWrapper, starts a timeout timer and registers a
 * listener with the IncomingMessagesManager for the request id. It then reports PENDING straight
 * away. Each batch of incoming messages is handed to a TakeoverMessageHandler on a single-thread
 * executor. The handler's callbacks, the timeout timer and the listener's error paths all end in
 * finishTakeover, where a counter lets only the first of them reach the caller. Message ids
 * already begun are kept in a companion-level list that every instance shares.
 */
package com.pritelio.sdk.bl.takeover

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessageError
import com.pritelio.sdk.bl.core.mpc.MPCSigner
import com.pritelio.sdk.bl.core.mpc.MPCSignerFactory
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.TakeoverMessageTimerTask
import com.pritelio.sdk.bl.core.mpc.TimeoutSettings
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.incoming.MPCListener
import com.pritelio.sdk.bl.core.server.incoming.MPCMessageCallback
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import java.util.Collections
import java.util.Timer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class TakeoverService(
    private val context: Context,
    private val deviceId: String,
    private val signatureProvider: KeyedSignatureProvider,
    private val timeoutSettings: TimeoutSettings = TimeoutSettings()
) {
    /**
     * Kept so destroy can release it; replaced on each takeover call.
     */
    private var signer: MPCSigner? = null
    /**
     * Set by createMpcWrapper so destroy can call destroyRefs on the wrapper the current signer
     * uses.
     */
    private var mpcWrapper: MPCWrapper? = null
    /**
     * Holds every listener registered with the manager so destroy can remove them; takeover adds
     * one per call.
     */
    private val mpcListeners = arrayListOf<MPCListener>()

    private val incomingMessagesManager = IncomingMessagesManager.getInstance(deviceId)
    /**
     * Reassigned rather than reused, because a java.util.Timer that has been cancelled throws
     * IllegalStateException if anything is scheduled on it.
     */
    private var timer = Timer()

    /**
     * Counts calls to finishTakeover since the last reset; only the call that moves it from 0 to 1
     * delivers the callback.
     */
    private val takeoverCounter = AtomicInteger()

    /**
     * A single worker thread, so message batches are handled one at a time in the order
     * handleIncomingMessage queued them.
     */
    private var executor = Executors.newSingleThreadExecutor()

    private fun createMpcWrapper(): MPCWrapper {
        return MPCWrapper().apply { mpcWrapper = this }
    }

    /**
     * Reports the message to the manager as handled, with success set to true or false; the
     * completion flag is only logged.
     */
    private fun updateMessageToHandled(requestId: String, message: MPCMessage, success: Boolean) {
        Logger.i("$deviceId - requestId:$requestId calling updateMessageToHandled")
        incomingMessagesManager.updateMessageToHandled(message.id, success) { isComplete ->
            Logger.i("$deviceId - incomingMessagesManager update ${message.type}->${message.id} complete: $isComplete")
        }
    }

    /**
     * Cancels any earlier timer and schedules one task on a fresh Timer. The delay comes from
     * timeoutSettings for KEYS_TAKEOVER_SHARES, and that same value is passed into TIMEOUT so the
     * result carries it. When the task fires, the takeover ends through finishTakeover with the
     * same callback the caller gave.
     */
    private fun startMessageTakeoverTimeoutTimer(requestId: String, callback: (TakeoverResult) -> Unit) {
        val messageType = MessageType.KEYS_TAKEOVER_SHARES
        Logger.i("$deviceId - txId: $requestId messageType:$messageType - schedule new timer")
        timer.cancel()
        timer = Timer()
        timer.schedule(
            TakeoverMessageTimerTask(
                deviceId,
                messageType,
                requestId
            ) {
                finishTakeover(
                    requestId,
                    TakeoverResult.TIMEOUT(timeoutSettings.timeOutForMessageType(messageType)),
                    callback
                )
            },
            timeoutSettings.timeOutForMessageType(messageType)
        )
    }

    /**
     * destroy runs on every call, including ones whose result is then dropped. For example, a
     * success sets the counter to 1 and is delivered, and a timeout firing afterwards raises it to
     * 2 and returns after cleanup.
     */
    private fun finishTakeover(requestId: String, result: TakeoverResult, callback: (TakeoverResult) -> Unit) {
        Logger.i("$deviceId - Finish takeover, result: ${result.name}")
        destroy()
        if (takeoverCounter.incrementAndGet() != 1) {
            Logger.w("$deviceId - Callback already handled takeover")
            return
        }

        Logger.i("$deviceId - Complete: $requestId")

        if (result is TakeoverResult.SUCCESS) {
            Logger.i("$deviceId - Completed takeover message")
        }

        // Builds a log line only. TIMEOUT durations are in milliseconds and toSeconds truncates,
        // so 30000 logs as 30 and 1500 logs as 1.
        val reason = when (result) {
            is TakeoverResult.TIMEOUT -> "$deviceId - Timeout: ${TimeUnit.MILLISECONDS.toSeconds(result.duration)}"
            is TakeoverResult.FAILURE -> "$deviceId - Failure Message type - ${result.message}"
            else -> null
        }

        Logger.i("$deviceId - reason: $reason")

        callback(result)
    }

    /**
     * Swaps in a new Timer that has nothing scheduled on it, so once a message starts being
     * handled no timeout task remains pending.
     */
    private fun resetTimer(messageType: MessageType, messageId: String, txId: String) {
        Logger.i("$deviceId - txId: $txId - messageType:$messageType - messageId: $messageId -reset timer")
        timer.cancel()
        timer.purge()
        timer = Timer()
    }

    private fun cancelTimers() {
        for (timer in listOf(timer)) {
            timer.cancel()
            timer.purge()
        }
    }

    /**
     * Removes this instance's listeners and cancels its timer, then releases the signer and
     * wrapper. It also empties the shared list of handled ids.
     */
    fun destroy() {
        Logger.i("$deviceId - destroy")
        cancelTimers()
        mpcListeners.forEach { incomingMessagesManager.remove(it) }
        mpcListeners.clear()
        timer.cancel()
        timer.purge()
        signer?.destroy()
        mpcWrapper?.destroyRefs()
        handledMessageIds.clear()
    }

    /**
     * Sets the counter back to 0 so the next finishTakeover delivers its callback, and replaces
     * the timer destroy cancelled.
     */
    fun reset() {
        takeoverCounter.set(0)
        timer = Timer()
    }


    /**
     * The caller's callback receives PENDING first, then at most one of SUCCESS, FAILURE or
     * TIMEOUT. The final result may arrive on the timer thread or the executor thread.
     */
    fun takeover(requestId: String, preference: RSAMemoryPasswordCryptoPreference, callback: (TakeoverResult) -> Unit) {
        Logger.i("$deviceId - start takeover:$requestId")
        val signer =
            MPCSignerFactory.instance.create(context, deviceId, createMpcWrapper(), signatureProvider).apply {
                this@TakeoverService.signer = this
            }

        // Called after the signer is created and before the timer starts, so the counter left by a
        // previous run cannot suppress this run's result.
        reset()

        startMessageTakeoverTimeoutTimer(requestId, callback)

        mpcListeners.add(
            incomingMessagesManager.getMPCListener(
                requestId,
                callback = object : MPCMessageCallback {
                    override fun handleIncomingMessage(mpcMessages: Array<MPCMessage>) {
                        Logger.i("$deviceId - queuing next message takeover:$requestId")

                        // Catches failures to submit the handler to the executor, for example a
                        // rejected task, and ends the takeover as a FAILURE.
                        Result.runCatching {
                            executor.execute(
                                TakeoverMessageHandler(
                                    signer,
                                    preference,
                                    mpcMessages,
                                    object : TakeoverMessageHandlerCallback {
                                        override fun isMessageHandled(message: MPCMessage): Boolean {
                                            // Checks the shared list, so an id begun by any
                                            // instance counts as handled here too.
                                            val isHandled = getHandledMessages().contains(message.id)
                                            Logger.i("$deviceId - requestId:$requestId is message:${message.type}->${message.id} handled: $isHandled")
                                            return isHandled
                                        }

                                        override fun onBeginHandleMessage(message: MPCMessage) {
                                            // The id is recorded before handling so the same
                                            // message delivered again is skipped; the call also
                                            // stops the pending timeout.
                                            getHandledMessages().add(message.id)
                                            resetTimer(message.type, message.id, requestId)
                                        }

                                        override fun onCompleteHandleMessage(
                                            message: MPCMessage,
                                            takeoverData: TakeoverData
                                        ) {
                                            Logger.i("$deviceId, requestId:$requestId - successfully completed message handling ${message.type} - ${message.id}")

                                            updateMessageToHandled(requestId, message, true)

                                            finishTakeover(
                                                requestId,
                                                TakeoverResult.SUCCESS(takeoverData),
                                                callback
                                            )
                                        }

                                        override fun onErrorHandleMessage(message: MPCMessage) {
                                            Logger.i("$deviceId - error handle message:${message.messageType}, requestId:$requestId")
                                            Logger.i("$deviceId - Failed takeover ${message.type} ->${message.id}")

                                            // The manager is told the message failed before the
                                            // caller gets FAILURE, named after the message type.
                                            updateMessageToHandled(requestId, message, false)

                                            finishTakeover(
                                                requestId,
                                                TakeoverResult.FAILURE(message.type.name),
                                                callback
                                            )
                                        }

                                        override fun onFailure() {
                                            Logger.i("$deviceId - failed to handle message requestId:$requestId")
                                            finishTakeover(
                                                requestId,
                                                TakeoverResult.FAILURE("Failed to handle MPC message"),
                                                callback
                                            )
                                        }
                                    }
                                )
                            )
                        }.onFailure {
                            Logger.e("Failed to handle MPC message", it)

                            finishTakeover(
                                requestId,
                                TakeoverResult.FAILURE(it.message ?: "Failed to handle MPC message"),
                                callback
                            )
                        }
                    }

                    override fun handleInvalidMessage(message: MPCMessage) {
                        Logger.i("$deviceId - failed to handle message requestId:$requestId")
                        finishTakeover(requestId, TakeoverResult.FAILURE("Failed to handle MPC message"), callback)
                    }

                    override fun stopMPCFlow(error: MPCMessageError) {
                        Logger.i("$deviceId - stopMPCFlow - failed to takeover requestId:$requestId, error: $error")
                        finishTakeover(
                            requestId,
                            TakeoverResult.FAILURE("Failed to handle MPC message, stopMPCFlow was called"),
                            callback
                        )
                    }
                })
        )

        // Sent synchronously once the listener is registered, before any message has been handled.
        callback(TakeoverResult.PENDING())

    }

    companion object {
        /**
         * This list lives in the companion object, so it is shared by every `TakeoverService`
         * instance. Any instance's `destroy` clears it for all of them. It is synchronized, as the
         * executor threads add to it while a timer or another instance's `destroy` clears it.
         */
        private val handledMessageIds: MutableList<String> = Collections.synchronizedList(arrayListOf())

        /**
         * Returns the live synchronized list, not a copy, so callers' changes affect every
         * instance.
         */
        fun getHandledMessages(): MutableList<String> = handledMessageIds
    }

}
