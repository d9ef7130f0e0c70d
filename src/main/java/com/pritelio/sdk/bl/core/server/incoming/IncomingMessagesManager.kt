/*
 * Keeps one manager per device id and routes incoming MPC messages to listeners registered by
 * transaction id. getMPCListener stores an MPCListener under a key from getListenerId.
 * handleIncomingMessage looks that key up, keeps the caller's reply callback under the message id
 * and passes the message on. updateMessageToHandled later removes and runs that stored callback.
 * stopMPCFlow, and invalid messages without a txId, find a listener by substring match on the key
 * instead.
 */
package com.pritelio.sdk.bl.core.server.incoming

import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessageError
import com.pritelio.sdk.bl.logger.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * The primary constructor is private, so outside tests instances come only from getInstance.
 */
open class IncomingMessagesManager private constructor(
    val deviceId: String,
) : CoroutineScope {

    @VisibleForTesting
    constructor(deviceId: String, allowLogin: Boolean) : this(deviceId)

    val job: CompletableJob = Job()

    /**
     * Coroutines started in this scope run on the IO dispatcher and all end when job is cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    private val logPrefix = "$deviceId -"

    /**
     * Listeners keyed by the string built in getListenerId.
     */
    private val listeners = HashMap<String, MPCListener>()
    /**
     * Reply callbacks keyed by message id, held from handleIncomingMessage until
     * updateMessageToHandled.
     */
    private val successCallbacks = HashMap<String, (Boolean) -> Unit>()

    /**
     * The caller's id is part of the key only for SETUP_TYPES. Other transactions are keyed by
     * device and txId alone, so one listener serves the whole transaction.
     */
    private fun listenerIdFor(message: MPCMessage, id: String): String {
        return if (message.txId == SETUP_TYPES) {
            getListenerId(deviceId, message.txId, id)
        } else {
            getListenerId(deviceId, message.txId)
        }
    }

    private fun reportInvalidMessage(id: String, message: MPCMessage, callback: (Boolean) -> Unit) {
        Logger.e("$logPrefix Received invalid MPC message for id: $id, message: $message")

        // Without a txId the exact key cannot be built, so the first listener whose key contains
        // id is used. HashMap iteration order decides which one wins if several match.
        val listener = if ((message.txId == null) || (message.txId!!.isEmpty())) {
            listeners.filter { it.key.contains(id) }
                .let { filtered ->
                    filtered.entries.firstOrNull()
                }?.value
        } else {
            listeners[listenerIdFor(message, id)]
        }

        if (listener == null) {
            Logger.e("$logPrefix There is no incoming message listener for id: $id")
        }
        listener?.handleInvalidMessage(message)
        // Invalid messages always answer false, even when a listener was notified.
        callback(false)
    }

    /**
     * ("dev", "tx1", "7") gives "dev-tx1-7". A null part becomes the text null, so ("dev", "tx1")
     * gives "dev-tx1null", the same key getMPCListener stores for a null id.
     */
    fun getListenerId(deviceId: String, txId: String? = null, id: String? = null): String {
        return "$deviceId${txId?.let { "-$it" }}${id?.let { "-$it" }}"
    }

    /**
     * Registering again with the same txId and id replaces the earlier listener.
     */
    fun getMPCListener(txId: String, id: String? = null, callback: MPCMessageCallback): MPCListener {
        Logger.i("$logPrefix Initializing pending messages listener to txId: $txId, id: $id")

        val listenerId = getListenerId(deviceId, txId, id)
        return getMPCWrappedListener(listenerId, callback).also {
            listeners[listenerId] = it
        }
    }

    /**
     * Open, so a subclass can supply its own MPCListener.
     */
    open fun getMPCWrappedListener(listenerId: String, callback: MPCMessageCallback) = MPCListener(listenerId, callback)

    fun handleIncomingMessage(message: MPCMessage, id: String, callback: (Boolean) -> Unit) {
        if (!message.isValid()) {
            reportInvalidMessage(id, message, callback)
            return
        }

        val listenerId = listenerIdFor(message, id)
        val listener = listeners[listenerId]

        if (listener == null) {
            Logger.e("$logPrefix There is no incoming message listener for listenerId: $listenerId")
            callback(false)
        } else {
            // A second message with the same id overwrites the callback still waiting here.
            successCallbacks.put(message.id, callback)
            Logger.i("$logPrefix Handling incoming message id: ${message.id}, txId: ${message.txId}")
            listener.handleIncomingMessage(message)
        }
    }

    fun remove(mpcListener: MPCListener?) {
        val listenerId = mpcListener?.listenerId
        if ((listenerId != null) && listeners.containsKey(listenerId)) {
            listeners.remove(listenerId)
            Logger.i("$logPrefix Removed listener: $listenerId")
        } else {
            Logger.d({
                "$logPrefix There is no listener to remove with listenerId: $listenerId"
            })
        }
    }

    fun stopMPCFlow(id: String, error: MPCMessageError) {
        Logger.i("$logPrefix Stopping MPC flow for id: $id with error: $error")
        // The first listener whose key contains id gets the stop. Which one that is follows
        // HashMap order.
        val listener = listeners.filter { it.key.contains(id) }
            .let { filtered ->
                filtered.entries.firstOrNull()
            }?.value
        listener?.stopMPCFlow(error)
    }

    open fun updateMessageToHandled(messageId: String, success: Boolean = true, callback: (Boolean) -> Unit) {
        Logger.i("$logPrefix updateMPCMessage to handled: $messageId")

        // The stored callback gets success, while callback only says whether one was found. It
        // is removed once answered.
        successCallbacks.remove(messageId)?.let {
            it(success)
            callback(true)
        } ?: run {
            Logger.e("$logPrefix There is no success callback")
            callback(false)
        }
    }

    companion object {
        @Suppress("MemberVisibilityCanBePrivate")
        const val SETUP_TYPES = "SETUP_TYPES"

        /**
         * Shared by every caller. removeInstance and setInstance let tests drop or replace
         * entries.
         */
        private val instances = HashMap<String, IncomingMessagesManager>()

        @JvmStatic
        fun getInstance(deviceId: String): IncomingMessagesManager {
            // Returns the cached manager, or creates and caches one on first use.
            return instances[deviceId] ?: IncomingMessagesManager(deviceId).also {
                instances[deviceId] = it
            }
        }

        @JvmStatic
        @VisibleForTesting(otherwise = VisibleForTesting.NONE)
        fun removeInstance(deviceId: String) {
            instances.remove(deviceId)
        }

        @JvmStatic
        @VisibleForTesting(otherwise = VisibleForTesting.NONE)
        fun setInstance(deviceId: String, manager: IncomingMessagesManager) {
            instances[deviceId] = manager
        }
    }
}
