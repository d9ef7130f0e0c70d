package com.simple.ncw.plugin

import com.pritelio.logger.Logger
import com.pritelio.sdk.events.Event
import com.pritelio.sdk.events.PritelioEventHandler
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hands SDK events to Flutter as "onEvent" with the event's JSON, its type (the event class name,
 * e.g. KeyCreationEvent) and the device id. The SDK delivers events on an IO thread, so the call is
 * moved to the main thread; the reply is only logged.
 */
class PritelioEventHandlerImpl(
    private val tag: String,
    private val channel: MethodChannel,
) : PritelioEventHandler {
    private val gson: Gson = GsonBuilder()
        .serializeNulls()
        .create()

    override fun onEvent(event: Event) {
        val arguments = hashMapOf(
            AppConstants.EVENT to gson.toJson(event),
            AppConstants.EVENT_TYPE to event.javaClass.simpleName,
            AppConstants.DEVICE_ID to tag,
        )
        CoroutineScope(Dispatchers.Main).launch {
            channel.invokeMethod(AppConstants.ON_EVENT_METHOD, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Logger.d("$tag - onEvent success: $result")
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Logger.e("$tag - onEvent error: $errorCode, $errorMessage, $errorDetails")
                }

                override fun notImplemented() {
                    Logger.e("$tag - onEvent notImplemented")
                }
            })
        }
    }
}
