package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.TimedTimerTask
import com.pritelio.sdk.bl.logger.Logger

/**
 * Fires when a call of method got no reply in time; action ends that call.
 */
class ApiCallTimerTask(
    private val method: String,
    private val action: () -> Unit
) : TimedTimerTask() {

    override fun run() {
        Logger.e("$method - TIMEOUT after: $elapsedTimeSeconds seconds")
        action()
    }
}
