package com.pritelio.sdk.bl.core.server.polling

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.AddDeviceMessageTimerTask
import com.pritelio.sdk.bl.core.mpc.IncompleteDeviceSetup
import com.pritelio.sdk.bl.core.mpc.InvalidPhysicalDeviceId
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs the polls of each device, one CoroutinePoller per polled id, until they are stopped.
 */
internal object PollingMessagesManager {
    /**
     * How long add-device and key-confirmation polls wait for their answer.
     */
    private const val ADD_DEVICE_TIMEOUT_MILLIS = 5 * 60_000L
    private const val KEY_CONFIRMATION_TIMEOUT_MILLIS = 60_000L

    private class Polling(val poller: CoroutinePoller) {
        var job: Job? = null
        var timer: Timer? = null
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pollings = HashMap<String, Polling>()

    /**
     * Polls the MPC messages of id (a keyId, txId or requestId) and hands each one to the
     * device's IncomingMessagesManager; a message its flow handled is acked. Calling it again
     * while id is polled changes nothing. An error 1001 or 1004 stops the flow of id.
     */
    fun listenForMPCMessages(
        context: Context,
        deviceId: String,
        id: String,
        isRetry: Boolean = false,
        pending: Boolean = false,
        takeoverPending: Boolean = false
    ) {
        Logger.i("$deviceId - listen for MPC messages of $id, isRetry:$isRetry, pending:$pending, takeoverPending:$takeoverPending")
        start("mpc-$deviceId-$id", DataRepository(context, deviceId, id)) { polling ->
            polling.poller.pollMessages().collect { response ->
                val message = response?.body()
                val error = when (response?.code()) {
                    1001 -> IncompleteDeviceSetup
                    1004 -> InvalidPhysicalDeviceId
                    else -> null
                }
                if (error != null) {
                    stopPollingMessages(deviceId, id)
                    IncomingMessagesManager.getInstance(deviceId).stopMPCFlow(id, error)
                } else if (message != null) {
                    IncomingMessagesManager.getInstance(deviceId).handleIncomingMessage(message, id) { handled ->
                        if (handled) scope.launch { polling.poller.repository.ackMPCMessage() }
                    }
                }
            }
        }
    }

    fun stopPollingMessages(deviceId: String, id: String) {
        stop("mpc-$deviceId-$id")
    }

    /**
     * Polls the add-device messages of requestId and hands each one to callback; callback gets
     * null, and polling stops, when no message came for ADD_DEVICE_TIMEOUT_MILLIS.
     */
    fun listenForAddDeviceMessages(
        context: Context,
        deviceId: String,
        requestId: String,
        callback: (AddDeviceSetupMessage?) -> Unit
    ) {
        val key = "add-$deviceId-$requestId"
        start(key, DataRepository(context, deviceId, requestId)) { polling ->
            schedule(polling, deviceId, requestId, key, ADD_DEVICE_TIMEOUT_MILLIS) { callback(null) }
            polling.poller.pollAddDeviceMessages().collect { message ->
                if (message != null && isPolling(key, polling)) {
                    schedule(polling, deviceId, requestId, key, ADD_DEVICE_TIMEOUT_MILLIS) { callback(null) }
                    callback(message)
                }
            }
        }
    }

    fun stopPollingAddDeviceMessages(deviceId: String, requestId: String) {
        stop("add-$deviceId-$requestId")
    }

    /**
     * Polls until the server confirms every key, then hands that answer to callback once. After
     * KEY_CONFIRMATION_TIMEOUT_MILLIS callback gets the last answer instead, or null if none came.
     */
    fun listenForPollKeyConfirmation(
        context: Context,
        deviceId: String,
        keyIds: List<String>,
        callback: (List<GetAllKeysResponse>?) -> Unit
    ) {
        val key = "confirm-$deviceId"
        var lastKeys: List<GetAllKeysResponse>? = null
        start(key, DataRepository(context, deviceId, "")) { polling ->
            schedule(polling, deviceId, keyIds.toString(), key, KEY_CONFIRMATION_TIMEOUT_MILLIS) { callback(lastKeys) }
            polling.poller.pollKeyConfirmation(keyIds).collect { keys ->
                if (keys == null) return@collect
                lastKeys = keys
                val confirmed = keyIds.all { keyId -> keys.any { it.keyId == keyId && it.confirmed == true } }
                if (confirmed && stop(key, polling)) callback(keys)
            }
        }
    }

    private fun start(key: String, repository: DataRepository, collect: suspend (Polling) -> Unit) {
        synchronized(pollings) {
            if (pollings.containsKey(key)) {
                Logger.i("already polling $key")
                return
            }
            val polling = Polling(CoroutinePoller(repository, Dispatchers.IO))
            pollings[key] = polling
            polling.job = scope.launch { collect(polling) }
        }
    }

    /**
     * Arms the timeout of a poll anew; when it fires, the poll stops and onTimeout runs.
     */
    private fun schedule(polling: Polling, deviceId: String, id: String, key: String, delay: Long, onTimeout: () -> Unit) {
        polling.timer?.cancel()
        polling.timer = Timer().apply {
            schedule(AddDeviceMessageTimerTask(deviceId, id) { if (stop(key, polling)) onTimeout() }, delay)
        }
    }

    private fun isPolling(key: String, polling: Polling) = synchronized(pollings) { pollings[key] === polling }

    /**
     * Stops the poll under key, if it is the given one (any one when null); false when there was
     * none, so that only one of a timeout and an answer ends a poll.
     */
    private fun stop(key: String, polling: Polling? = null): Boolean {
        val stopped = synchronized(pollings) {
            pollings[key]?.takeIf { polling == null || it === polling }?.also { pollings.remove(key) }
        } ?: return false
        Logger.i("stop polling $key")
        stopped.timer?.cancel()
        stopped.poller.close()
        stopped.job?.cancel()
        return true
    }
}
