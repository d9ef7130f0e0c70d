/*
 * Handles the result of a register call. On success it continues the flow. On failure it may
 * report a key-request error for the stored algorithms, and it always aborts the flow.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyStatus

class RegisterResultHandler(
    private val storageManager: StorageManager,
    private val flow: Flow,
    private val context: Context,
    private val extraParameters: Bundle
) {

    fun onRegisterResult(success: Boolean, errorBody: String?, shouldSendErrorEvent: Boolean) {
        val algorithms = storageManager.algorithms.valueOrDefault()
        if (success) {
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            // When this flag is false, the flow is aborted with no error event.
            if (shouldSendErrorEvent) {
                // Checks run in a fixed order. If the wallet's device limit is reached, that error
                // wins even when the player is not enrolled. Otherwise, a player who is not
                // enrolled gives FailedToEnrollPlayer, and all other failures give
                // FailedToRequestKey.
                val pritelioError =
                    if (storageManager.maxDevicesPerWalletReached.valueOrDefault()) {
                        PritelioError.MaxDevicesPerWalletReached
                    } else if (!storageManager.isEnrolledPlayer.value()) {
                        PritelioError.FailedToEnrollPlayer
                    } else {
                        PritelioError.FailedToRequestKey
                    }
                EventManager.sendKeyRequestedEvents(
                    context, algorithms, storageManager.deviceId, KeyStatus.ERROR, pritelioError
                )
            }
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
