/*
 * Runs one step of takeover message handling on whichever thread executes it. It takes the first
 * message the callback does not report as handled, passes KEYS_TAKEOVER_SHARES messages to the
 * signer inside runBlocking, and reports begin, completion with the resulting TakeoverData, or
 * error through the callback. Each run handles at most one message, so the caller has to run it
 * again to reach the next one, and isMessageHandled alone decides what counts as done.
 */
package com.pritelio.sdk.bl.takeover

import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCSigner
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.runBlocking

internal class TakeoverMessageHandler(
    private val signer: MPCSigner,
    private val encrypter: RSAMemoryPasswordCryptoPreference,
    private val messages: Array<MPCMessage>,
    private val callback: TakeoverMessageHandlerCallback
) : Runnable {

    fun onMessageCompleted(messageToHandle: MPCMessage, takeoverData: TakeoverData) {
        Logger.i("${signer.deviceId} - completed handling message ${messageToHandle.type} id:${messageToHandle.id}")
        callback.onCompleteHandleMessage(messageToHandle, takeoverData)
    }

    override fun run() {
        try {
            Logger.i("${signer.deviceId} - handling next message")
            // When every message is already handled, run returns without calling any callback.
            val filteredMessages = messages.filter { !callback.isMessageHandled(it) }
            val nextMessageToHandle = filteredMessages.firstOrNull()
            nextMessageToHandle?.let { messageToHandle ->
                try {
                    Logger.i("${signer.deviceId} - starting to handle Message type:${messageToHandle.type} id:${messageToHandle.id}")
                    callback.onBeginHandleMessage(messageToHandle)
                    val takeoverData = when (messageToHandle.type) {
                        MessageType.KEYS_TAKEOVER_SHARES -> {
                            // runBlocking keeps the executing thread busy until the signer
                            // returns.
                            runBlocking {
                                signer.handleTakeoverMessage(messageToHandle, encrypter)
                            }
                        }
                        else -> {
                            Logger.e("${signer.deviceId} - Unknown message type:${messageToHandle.type}")
                            null
                        }
                    }
                    // An unknown type or a null result ends with the error callback.
                    takeoverData?.let {
                        onMessageCompleted(messageToHandle, it)
                    } ?: callback.onErrorHandleMessage(messageToHandle)
                } catch (e: Exception) {
                    // An exception while handling a message reports an error for that message
                    // only; throws outside this block, such as from isMessageHandled, reach
                    // onFailure instead.
                    Logger.e(e, "${signer.deviceId} - onErrorHandleMessage: message:${e.message}, cause:${e.cause}")
                    callback.onErrorHandleMessage(messageToHandle)
                }
            }

        } catch (t: Throwable) {
            Logger.e("Failed to handle MPC message", t)
            callback.onFailure()
        }
    }
}
