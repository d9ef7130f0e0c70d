/*
 * Runs the key-backup step of a flow. It reads a passphrase, a passphrase id and a list of key ids
 * from the flow's Bundle, checks them, and hands them to BackupKeysRepo. The step either continues
 * the flow when the repo callback reports success, or goes through abortBackup, which sends an
 * ERROR backup event and then aborts the flow. The key ids are read from "keyIds" as an ArrayList
 * of strings, which is the same key and form that KeyIdsToBackupCallback writes.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.pritelio.sdk.bl.backup.BackupKeysRepo
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyBackupStatus

internal class BackupKeysStep : FlowStep {
    override val name: String = "backupKeys"

    override fun start(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow
    ) {
        val passphrase = extraParameters.getString("passphrase", "")
        val passphraseId = extraParameters.getString("passphraseId", "")
        // The getSerializable overload that takes a class exists only from API 33 (TIRAMISU), so
        // older releases use the deprecated untyped overload. Both results are then cast to a
        // nullable list of strings.
        @Suppress("UNCHECKED_CAST")
        val keyIds = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extraParameters.getSerializable("keyIds", ArrayList::class.java)
        } else {
            @Suppress("DEPRECATION")
            extraParameters.getSerializable("keyIds") as? ArrayList<*>
        }) as ArrayList<String>?
        if (keyIds.isNullOrEmpty()) {
            // The key list is checked before the passphrase, so a missing list aborts with a null
            // key list in the event. An empty list is treated the same as a missing one.
            Logger.e("Failed to backup keys. Missing key ids")
            abortBackup(
                context,
                storageManager,
                extraParameters,
                flow,
                null,
                PritelioError.MissingKeysBackupError
            )
            return
        }
        if (passphrase.isEmpty() || passphraseId.isEmpty()) {
            // If both values are empty, only "passphrase" is named in the log.
            val err = if (passphrase.isEmpty()) "passphrase" else "passphraseId"
            Logger.e("Failed to backup keys. $err is empty")
            abortBackup(
                context,
                storageManager,
                extraParameters,
                flow,
                keyIds,
                PritelioError.InvalidPassphraseError
            )
            return
        }
        // The ids become a HashSet, so duplicate key ids are backed up once, and the passphrase is
        // passed as a char array.
        BackupKeysRepo().backupKeys(
            context,
            storageManager.deviceId,
            passphrase.toCharArray(),
            passphraseId,
            keyIds.toHashSet()
        ) { success, err ->
            if (!success) {
                // A failure that reports no specific error is sent as FailedToBackupKey.
                abortBackup(
                    context, storageManager, extraParameters, flow, keyIds,
                    err ?: PritelioError.FailedToBackupKey
                )
                return@backupKeys
            }

            flow.continueFlow(context, storageManager, extraParameters)
        }
    }

    /**
     * This is the shared failure path. It sends the ERROR backup event, with the key ids when they
     * are known, and then aborts the flow.
     */
    fun abortBackup(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow,
        keyIdsList: ArrayList<String>?,
        error: PritelioError
    ) {
        EventManager.sendBackupKeysEvent(
            context,
            keyIdsList,
            storageManager.deviceId,
            KeyBackupStatus.ERROR,
            error
        )
        flow.abortFlow(context, storageManager, extraParameters)
    }
}
