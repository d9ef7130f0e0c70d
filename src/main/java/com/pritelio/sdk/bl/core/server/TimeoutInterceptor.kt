/*
 * Arms a one-shot timer for each request whose class carries a RequestTimeout annotation, and runs
 * timeoutCallback when the delay passes. intercept returns null in every case. clearTimeoutTimer
 * cancels whatever is still pending on the current timer.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import java.util.Timer

class TimeoutInterceptor: Interceptor {

    private var timer: Timer = Timer()

    /**
     * cancel stops the pending task, and purge drops cancelled tasks from the timer's queue.
     */
    fun clearTimeoutTimer() {
        timer.cancel()
        timer.purge()
    }

    override fun intercept(deviceId: String, request: Request, timeoutCallback: () -> Unit): String? {
        val annotation = request.javaClass.annotations
            .filterIsInstance<RequestTimeout>()
            .firstOrNull()

        annotation?.let {
            // A new Timer is built because a cancelled java.util.Timer cannot schedule again.
            timer = Timer()
            Logger.i("$deviceId - setting timeout: connectTimeout: ${it.timeout} ${it.unit.name}  for ${request.method}")

            // The delay is converted to milliseconds, so a timeout of 30 in SECONDS fires after
            // 30000 ms.
            timer.schedule(
                ApiCallTimerTask(request.method) {
                    Logger.e("$deviceId - Got timeout on ${request.method} request, ${request.params}")
                    timeoutCallback()
                },
                it.unit.toMillis(it.timeout.toLong())
            )
        }

        return null
    }
}
