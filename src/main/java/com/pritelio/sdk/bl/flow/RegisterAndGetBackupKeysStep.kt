/*
 * Registers the device through AuthRepo and then reports key recovery. On success it sends a
 * DOWNLOADED recovery event and continues the flow. On failure it sends an ERROR event with
 * FailedToRecoverKeys and aborts the flow.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyRecoveryStatus

internal class RegisterAndGetBackupKeysStep : FlowStep {
    override val name: String
        get() = "registerAndGetBackupKeys"

    override fun start(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow
    ) {
        val authRepo = AuthRepo(context)

        // Uses "DEFAULT" when the bundle has no "env" entry.
        val env = extraParameters.getString(
            "env",
            "DEFAULT"
        )
        // Only the success flag is used; the error body and the error-event flag passed to this
        // callback are ignored.
        authRepo.register(
            storageManager.deviceId,
            env,
            extraParameters
        ) { success: Boolean, _: String?, _: Boolean ->
            if (success) {
                // The event is sent before continueFlow, so listeners see DOWNLOADED before the
                // next step starts.
                EventManager.sendRecoverKeysEvent(
                    context,
                    storageManager.deviceId,
                    KeyRecoveryStatus.DOWNLOADED
                )
                flow.continueFlow(context, storageManager, extraParameters)
            } else {
                // failed to register
                abort(context, storageManager, extraParameters, flow)
            }
        }
    }

    /**
     * Sends the ERROR event first and then aborts the flow. This is the same order as the success
     * path, where the event comes before the flow moves on.
     */
    fun abort(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow
    ) {
        EventManager.sendRecoverKeysEvent(
            context,
            storageManager.deviceId,
            KeyRecoveryStatus.ERROR,
            PritelioError.FailedToRecoverKeys
        )
        flow.abortFlow(context, storageManager, extraParameters)
    }
}
