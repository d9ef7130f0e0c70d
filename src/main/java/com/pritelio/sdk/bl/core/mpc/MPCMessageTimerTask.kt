/*
 * A timer task for one awaited MPC message. It logs when created, and if it fires, it logs the
 * elapsed wait as a timeout and then runs the supplied action.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger

class MPCMessageTimerTask(
    val deviceId: String,
    val messageType: MessageType,
    val messageId: String,
    private val action: () -> Unit
) : TimedTimerTask() {

    init {
        Logger.i("$deviceId - MPCSetup Waiting:$messageId, waiting for message:${messageType}")
    }

    override fun run() {
        // The elapsed seconds are read once, so the log shows the wait as measured when the task
        // fired.
        val elapsedTimeSeconds = this.elapsedTimeSeconds
        Logger.e("$deviceId - MPCSetup TIMEOUT:$messageId, timed out after: $elapsedTimeSeconds seconds waiting for message:${messageType}")
        this.action()
    }

}
