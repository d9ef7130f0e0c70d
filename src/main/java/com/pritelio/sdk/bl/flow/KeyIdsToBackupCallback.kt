/*
 * Receives the key ids to back up and passes them into the flow. On success the ids are stored in
 * the shared Bundle under "keyIds", in the form BackupKeysStep reads, and the flow continues. On
 * failure an ERROR backup event with no key ids is sent and the flow aborts.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.extensions.put
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyBackupStatus

internal class KeyIdsToBackupCallback(
    private val flow: Flow,
    private val context: Context,
    private val storageManager: StorageManager,
    private val extraParameters: Bundle
) : (Boolean, List<String>?, PritelioError?) -> Unit {
    override fun invoke(success: Boolean, keyIds: List<String>?, error: PritelioError?) {
        if (success) {
            // A null list leaves the Bundle unchanged, but the flow still continues.
            keyIds?.let {
                extraParameters.put("keyIds", ArrayList(it))
            }
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            EventManager.sendBackupKeysEvent(
                context,
                null,
                storageManager.deviceId,
                KeyBackupStatus.ERROR,
                error
            )
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
