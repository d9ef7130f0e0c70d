/*
 * Forwards an outgoing message string to Dart over a MethodChannel under "payload" and routes the
 * reply. Success goes to responseCallback, while error and notImplemented go to errorCallback. The
 * call is launched on the main dispatcher, so handleOutgoingMessage returns before either callback
 * runs.
 */
package com.simple.ncw.plugin

import com.pritelio.logger.Logger
import com.pritelio.sdk.messages.PritelioMessageHandler
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PritelioMessageHandlerImpl(
    private val tag: String,
    private val channel: MethodChannel,
) : PritelioMessageHandler {
    override fun handleOutgoingMessage(
        message: String,
        responseCallback: (String?) -> Unit,
        errorCallback: (String?) -> Unit,
    ) {
        val arguments = hashMapOf(
            "payload" to message,
        )
        CoroutineScope(Dispatchers.Main).launch {
            channel.invokeMethod("handleOutgoingMessage", arguments, object : MethodChannel.Result {
                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?,
                ) {
                    Logger.e(
                        "$tag - handleOutgoingMessage error: $errorCode, $errorMessage, $errorDetails"
                    )
                    // errorMessage may be null, and it is passed on as it is.
                    errorCallback(errorMessage)
                }

                override fun notImplemented() {
                    Logger.e("$tag - handleOutgoingMessage notImplemented")
                    // A fixed text is sent here, because notImplemented carries no message of its
                    // own.
                    errorCallback("handleOutgoingMessage notImplemented")
                }

                override fun success(result: Any?) {
                    Logger.d("$tag - handleOutgoingMessage success: $result")
                    // A null reply reaches responseCallback as null. Any other reply is cast to
                    // String.
                    responseCallback(result as String?)
                }

            })
        }
    }
}
