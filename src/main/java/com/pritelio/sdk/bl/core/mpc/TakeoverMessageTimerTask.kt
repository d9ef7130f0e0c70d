/*
 * Timer task for a takeover message that has not arrived in time. Construction logs the wait, and
 * run logs the whole seconds elapsed since construction before invoking the supplied action.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger

open class TakeoverMessageTimerTask(private val deviceId:String,
                                    private val messageType: MessageType,
                                    private val txId: String,
                                    private val action: () -> Unit) : TimedTimerTask() {


    init {

        Logger.i(
            "$deviceId - TakeoverService Waiting:$txId, waiting for message:${messageType}"
        )

    }

    /**
     * Runs only if the timer fires; a task cancelled beforehand skips both the log and the action.
     */
    override fun run() {
        val elapsedSeconds = elapsedTimeSeconds

        Logger.e("$deviceId - TakeoverService TIMEOUT:$txId, timed out after: $elapsedSeconds seconds waiting for message:$messageType")

        action()
    }
}
