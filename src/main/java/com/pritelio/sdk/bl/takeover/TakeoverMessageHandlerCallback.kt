/*
 * Lets the owner of the message list mark messages done and hear each begin, completion, error or
 * failure.
 */
package com.pritelio.sdk.bl.takeover

import com.pritelio.sdk.bl.core.mpc.MPCMessage

interface TakeoverMessageHandlerCallback {
    fun isMessageHandled(message: MPCMessage): Boolean
    fun onBeginHandleMessage(message: MPCMessage)
    fun onCompleteHandleMessage(message: MPCMessage, takeoverData: TakeoverData)
    fun onErrorHandleMessage(message: MPCMessage)
    fun onFailure()
}
