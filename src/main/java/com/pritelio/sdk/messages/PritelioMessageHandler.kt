package com.pritelio.sdk.messages

import androidx.annotation.Keep

/**
 * Implement this interface to handle outgoing messages of the SDK.
 */
@Keep
interface PritelioMessageHandler {
    /**
     * Handles an outgoing message of the SDK.
     *
     * @param payload: the outgoing message as a <code>String</code>.
     * @param responseCallback: A callback to invoke with the response.
     * @param errorCallback: A callback to invoke with an error message in case of error.
     */
    fun handleOutgoingMessage(payload: String, responseCallback: (response: String?) -> Unit, errorCallback: (error: String?) -> Unit)
}
