/*
 * Receives routed MPC messages as arrays, single invalid messages, and a stop signal carrying an
 * error.
 */
package com.pritelio.sdk.bl.core.server.incoming

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessageError

interface MPCMessageCallback {

    fun handleIncomingMessage(mpcMessages: Array<MPCMessage>)

    fun handleInvalidMessage(message: MPCMessage)

    fun stopMPCFlow(error: MPCMessageError)
}
