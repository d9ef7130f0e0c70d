/*
 * Callbacks that a message handler reports to as it awaits, handles, links, completes or fails an
 * MPC message, or is destroyed.
 */
package com.pritelio.sdk.bl.core.mpc

interface MPCMessageHandlerCallback {
    fun onAwaitNextMessage(messageType: MessageType)
    fun onBeginHandleMessage(message:MPCMessage)
    fun onBeginHandleLinkMessage(message:MPCMessage)
    fun isMessageHandled(message:MPCMessage): Boolean
    fun onCompleteHandleMessage(message:MPCMessage)
    /**
     * The implementer reports the outcome through the given completion, with success, an optional
     * code and an optional error.
     */
    fun onResponseHandleMessage(response:PayloadResponse,callback:(success : Boolean, errorCode: Int?, error: MPCMessageError?) -> Unit)
    fun onDestroyed(messageType: MessageType)
    fun onErrorHandleMessage(message:MPCMessage,code: Int? = null, error:MPCMessageError? = null)
}
