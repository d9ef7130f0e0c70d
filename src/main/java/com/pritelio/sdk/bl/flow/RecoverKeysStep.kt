/*
 * Runs the key-recovery step. It takes the stored passphrase, asks RecoverKeysRepo to recover this
 * device's keys, and on success sends a SUCCESS recovery event, marks each returned key READY and
 * continues the flow. Each failure goes through abort, which sends an ERROR recovery event with a
 * PritelioError and then aborts the flow. Unlike the backup step, its input comes from
 * StorageManager and not from the Bundle.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.recover.RecoverKeysRepo
import com.pritelio.sdk.bl.welcome.MPCRecoveryError
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyRecoveryStatus
import com.pritelio.sdk.keys.KeyStatus

internal class RecoverKeysStep : FlowStep {
    override val name: String = "recoverKeys"

    override fun start(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow
    ) {
        val passphrase = storageManager.passphrase.valueOrDefault()
        // Without a stored passphrase the repo is never called, and the step fails with
        // FailedToRecoverKeys.
        if (passphrase.isEmpty()) {
            Logger.e("Failed to recover keys. passphrase is empty")
            abort(context, storageManager, extraParameters, flow, PritelioError.FailedToRecoverKeys)
            return
        }
        RecoverKeysRepo.recoverKeys(
            context,
            storageManager.deviceId,
            passphrase.toCharArray()
        ) { result ->
            if (!result.success) {
                // BackupNotAvailableError and WrongRecoveryPassphrase map to the public errors of
                // the same names. Any other error, and a null error, both become
                // FailedToRecoverKeys.
                val error = result.error?.let {
                    if (it == MPCRecoveryError.BackupNotAvailableError) {
                        PritelioError.BackupNotAvailableError
                    } else if (it == MPCRecoveryError.WrongRecoveryPassphrase) {
                        PritelioError.WrongRecoveryPassphrase
                    } else {
                        PritelioError.FailedToRecoverKeys
                    }
                } ?: PritelioError.FailedToRecoverKeys
                abort(context, storageManager, extraParameters, flow, error)
                return@recoverKeys
            }

            EventManager.sendRecoverKeysEvent(
                context,
                storageManager.deviceId,
                KeyRecoveryStatus.SUCCESS
            )

            // A null descriptor list skips the status updates, and the flow still continues.
            result.keyDescriptors?.forEach { desc ->
                EventManager.updateKeyStatus(
                    context,
                    storageManager.deviceId,
                    desc.keyId,
                    desc.algorithm,
                    KeyStatus.READY
                )
            }

            flow.continueFlow(context, storageManager, extraParameters)
        }
    }

    /**
     * This is the shared failure path. The default error applies only to calls that leave the
     * error out.
     */
    fun abort(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow,
        error: PritelioError? = PritelioError.FailedToRecoverKeys
    ) {
        EventManager.sendRecoverKeysEvent(
            context,
            storageManager.deviceId,
            KeyRecoveryStatus.ERROR,
            error
        )
        flow.abortFlow(context, storageManager, extraParameters)
    }
}
