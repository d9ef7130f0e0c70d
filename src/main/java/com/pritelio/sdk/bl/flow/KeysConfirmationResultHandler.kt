/*
 * Receives the outcome of a keys confirmation, clears the stored request, and then either
 * continues or aborts the flow it was built with.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager

class KeysConfirmationResultHandler(
    private val storageManager: StorageManager,
    private val flow: Flow,
    private val context: Context,
    private val extraParameters: Bundle
) {

    fun onKeysConfirmationResult(success: Boolean) {

        // The request is removed before branching, so it is cleared on both success and failure.
        storageManager.requestKeysConfirmationSet.remove()
        if (success) {
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
