/*
 * Timer task with the same timeout pattern as the takeover task, logged under TxSigning.
 * Construction logs the wait for messageType, and run logs the elapsed seconds before invoking
 * action.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.logger.Logger

open class TxMessageTimerTask(private val deviceId:String,
                              private val messageType: MessageType,
                              private val txId: String,
                              private val action: () -> Unit) : TimedTimerTask() {


    init {

        Logger.i("$deviceId - TxSigning Waiting:$txId, waiting for message:${messageType}")

    }

    override fun run() {
        val elapsedSeconds = elapsedTimeSeconds

        Logger.e("$deviceId - TxSigning TIMEOUT:$txId, timed out after: $elapsedSeconds seconds waiting for message:$messageType")

        action()
    }
}
