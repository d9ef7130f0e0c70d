/*
 * Returns a message type's timeout as the MessageType itself defines it.
 */
package com.pritelio.sdk.bl.core.mpc

class TimeoutSettings {

    fun timeOutForMessageType(messageType: MessageType): Long {

        return  messageType.timeoutForMessage


    }

}
