/*
 * Handles one pending MPC protocol message each time it runs. It picks the first message the
 * callback does not report as handled, sends it to the matching signer step by type, and reports
 * each stage through the callback. Steps that return a PayloadResponse pass it to the callback,
 * which decides between success and error. A few types are marked complete at once without a
 * response. Steps wrapped in runBlocking block the running thread until they return, and any
 * exception is turned into an MPCMessageError and reported through onErrorHandleMessage.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.runBlocking

/**
 * The same messages array is scanned on every run. Whether a message is handled is tracked by the
 * callback, not here, so repeated runs move through the array only as the callback marks messages
 * handled.
 */
class MPCMessageHandler(
    private val signer: MPCSigner,
    private val messages: Array<MPCMessage>,
    private val callback: MPCMessageHandlerCallback
) : Runnable {

    /**
     * Called directly for types that have no response, and from the response callback when it
     * reports success.
     */
    private fun logCompletedMessage(messageToHandle: MPCMessage) {
        Logger.i("${signer.deviceId} - completed handling message ${messageToHandle.type} id:${messageToHandle.id}")
        callback.onCompleteHandleMessage(messageToHandle)
    }

    /**
     * If the exception is not already an MPCMessageError, the message text is first parsed as
     * JSON, and otherwise wrapped with a code taken from the message type. If parsing itself
     * throws, the failure is only logged and null is returned.
     */
    private fun toMessageError(e: Exception, mpcMessage: MPCMessage): MPCMessageError? {
        var messageError: MPCMessageError? = e as? MPCMessageError
        runCatching {
            if (messageError == null) {
                messageError = MPCMessageError.fromJson(e.message) ?: MPCMessageError(
                    e.message ?: "Failed to handle message",
                    InternalErrorCodes.getErrorCodeByMessageType(mpcMessage.type)
                )
                // A JSON-parsed error may have no code, so one is filled in from the type of the
                // message being handled.
                if (messageError?.code == null) messageError?.code =
                    InternalErrorCodes.getErrorCodeByMessageType(mpcMessage.type)
            }
        }.apply {
            onFailure {
                Logger.e(it, "${signer.deviceId} - failed to getMPCMessageError")
            }
        }
        return messageError
    }

    /**
     * Handles at most one message per call; an empty array, or one whose messages are all handled,
     * does nothing.
     */
    override fun run() {
        Logger.i("${signer.deviceId} - dequeing next message")
        var payloadResponse: PayloadResponse? = null
        val message =
            messages.filter { msg ->
                !callback.isMessageHandled(msg)
            }.firstOrNull()
        if (message != null) {
            Logger.i("${signer.deviceId} - starting to handle Message type:${message.type} id:${message.id}")
            // Returns before onBeginHandleMessage, so a destroyed signer reports only onDestroyed
            // for this message.
            if (signer.isDestoryed) {
                return callback.onDestroyed(message.type)
            }
            try {
                callback.onBeginHandleMessage(message)
                when (message.type) {
                    MessageType.MPC_START_SIGNERS_DISCOVERY -> {
                        payloadResponse = signer.startSignersDiscovery(message)
                    }

                    MessageType.MPC_START_DERIVED_SETUP -> {
                        payloadResponse = signer.startSetup(message)
                    }

                    MessageType.STORE_CMP_SETUP_COMMITMENTS -> {
                        runBlocking {
                            payloadResponse = signer.storeCMPSetupCommitments(message)
                        }
                    }

                    MessageType.GENERATE_SETUP_PROOFS -> {
                        runBlocking {
                            payloadResponse = signer.generateCMPSetupProofs(message)
                        }
                    }

                    MessageType.VERIFY_SETUP_PROOFS -> {
                        runBlocking {
                            payloadResponse = signer.verifyCMPSetupProofs(message)
                        }
                    }

                    // This step yields no payload response, so completion is logged inside the
                    // blocking call once the secret is created.
                    MessageType.CREATE_CMP_SECRET -> {
                        runBlocking {
                            signer.createCMPSecret(message)
                            logCompletedMessage(message)
                        }
                    }

                    MessageType.CMP_ADD_USER -> {
                        runBlocking {
                            payloadResponse = signer.cmpAddUser(message)
                        }
                    }

                    MessageType.MPC_START_ADD_DEVICE -> {
                        runBlocking {
                            payloadResponse = signer.addDeviceRequest(message)
                        }
                    }

                    MessageType.CANCEL_ADD_USER -> {
                        val keyId = message.payload?.keyId ?: ""
                        signer.cancelKeyCreation(keyId)
                        logCompletedMessage(message)
                    }

                    MessageType.CANCEL_KEY_CREATION -> {
                        val keyId = message.payload?.keyId ?: ""
                        signer.cancelKeyCreation(keyId)
                        logCompletedMessage(message)
                    }

                    MessageType.MPC_START_SIGNING -> {
                        payloadResponse = signer.startSigning(message)
                    }

                    // These types need no signer work and are marked complete immediately.
                    MessageType.MPC_STOP_SIGNING,
                    MessageType.TRANSACTION_FAILURE,
                    -> {
                        logCompletedMessage(message)
                    }

                    MessageType.CMP_ONLINE_MTA_REQUEST -> {
                        runBlocking {
                            payloadResponse = signer.cmpMTARequest(message)
                        }
                    }

                    MessageType.CMP_ONLINE_MTA_RESPONSE -> {
                        runBlocking {
                            payloadResponse = signer.cmpMTAResponse(message)
                        }
                    }

                    MessageType.CMP_ONLINE_MTA_VERIFY -> {
                        runBlocking {
                            payloadResponse = signer.cmpMTAVerify(message)
                        }
                    }

                    MessageType.GET_CMP_SIGNATURE -> {
                        runBlocking {
                            payloadResponse = signer.getCMPSignature(message)
                        }
                    }

                    MessageType.STORE_EDDSA_SIGNING_COMMITMENTS -> {
                        runBlocking {
                            payloadResponse = signer.storeEddsaSigningCommitments(message)
                        }
                    }

                    MessageType.R_BROADCAST -> {
                        runBlocking {
                            payloadResponse = signer.rBroadcast(message)
                        }
                    }

                    MessageType.S_BROADCAST -> {
                        runBlocking {
                            payloadResponse = signer.sBroadcast(message)
                        }
                    }

                    else -> {
                        // No response is set here, so neither the completion nor the error
                        // callback is made for this message.
                        Logger.e("${signer.deviceId} - Unknown message type:${message.type}")
                    }
                }
                // When the response phase maps to a type other than UNKNOWN or CMP_ADD_USER, the
                // callback is told which message to wait for before the response is sent.
                payloadResponse?.let {
                    val messageType = MessageType.from(it.payload.phase)
                    if (!listOf(MessageType.UNKNOWN, MessageType.CMP_ADD_USER).contains(messageType)) {
                        callback.onAwaitNextMessage(messageType)
                    }
                    // Completion depends on the callback's result; on failure, its code and error
                    // are passed on unchanged.
                    callback.onResponseHandleMessage(it) { success, code, error ->
                        if (success) {
                            logCompletedMessage(message)
                        } else {
                            Logger.e("${signer.deviceId} - onErrorHandleMessage: message:${message}")
                            callback.onErrorHandleMessage(message, code, error)
                        }
                    }
                }
            } catch (exception: Exception) {
                // This also catches exceptions thrown by the callbacks themselves. The error code
                // argument is null here, and the converted error may also be null.
                Logger.e(
                    exception,
                    "${signer.deviceId} - onErrorHandleMessage: message:${exception.message}, cause:${exception.cause}"
                )
                callback.onErrorHandleMessage(message, null, toMessageError(exception, message))
            }
        }
    }
}
