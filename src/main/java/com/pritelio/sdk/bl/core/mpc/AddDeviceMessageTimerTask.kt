/*
 * Timeout task for an add-device request: creating it logs that the request is waiting, and when
 * it fires it logs the timeout with the elapsed seconds and then runs the callback.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger

open class AddDeviceMessageTimerTask (private val deviceId: String,
                                 private val requestId: String,
                                 private val action: () -> Unit) : TimedTimerTask()  {

    init {
        Logger.i("$deviceId - PollAddDevice Waiting:$requestId")
    }

    override fun run() {
        val durationInSeconds = elapsedTimeSeconds
        Logger.e("$deviceId - PollAddDevice TIMEOUT:$requestId, timed out after: $durationInSeconds seconds")
        action.invoke()
    }
}
