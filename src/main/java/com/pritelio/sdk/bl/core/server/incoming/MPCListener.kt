/*
 * Wraps an MPCMessageCallback under the key IncomingMessagesManager uses and forwards each call to
 * it. A single incoming message is wrapped in a one-element array.
 */
package com.pritelio.sdk.bl.core.server.incoming

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessageError

class MPCListener(
    val listenerId: String,
    private val callback: MPCMessageCallback,
) {

    fun handleIncomingMessage(mpcMessage: MPCMessage) {
        callback.handleIncomingMessage(arrayOf(mpcMessage))
    }

    fun handleInvalidMessage(mpcMessage: MPCMessage) {
        callback.handleInvalidMessage(mpcMessage)
    }

    fun stopMPCFlow(error: MPCMessageError) {
        callback.stopMPCFlow(error)
    }
}
