/*
 * Routes an outgoing request to the PritelioMessageHandler registered for a device id and folds
 * the handler's separate success and failure callbacks into one two-argument callback.
 */
package com.pritelio.sdk.bl.core.server

import androidx.annotation.RestrictTo
import com.pritelio.sdk.messages.PritelioMessageHandler

object OutgoingMessagesManager {
    private val messageHandlers = hashMapOf<String, PritelioMessageHandler>()

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun setMessageHandler(deviceId: String, messageHandler: PritelioMessageHandler) {
        // A later registration for the same deviceId replaces the earlier handler.
        messageHandlers[deviceId] = messageHandler
    }

    internal fun execute(deviceId: String, request: String, callback: (String?, String?) -> Unit) {
        val handler = messageHandlers[deviceId]
        return if (handler == null) {
            callback(null, "missing message handler for deviceId:$deviceId")
        } else {
            // A success fills the first argument and a failure fills the second, leaving the other
            // null.
            handler.handleOutgoingMessage(request, { callback(it, null) }, { callback(null, it) })
        }
    }
}
