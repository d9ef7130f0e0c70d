/*
 * Turns the success flag of an MPC keys send into the next flow action: continue on success, abort
 * otherwise.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager

class MpcKeysSentResultHandler(
    private val flow: Flow,
    private val context: Context,
    private val storageManager: StorageManager,
    private val extraParameters: Bundle
) {

    /**
     * No event is sent here; both branches only move the flow.
     */
    fun onMpcKeysSentResult(success: Boolean) {
        if (success) {
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
