/*
 * Turns the result of signing-key creation into flow control. On success the flow continues with
 * the stored context, storage manager and Bundle, and on failure it aborts.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

internal class CreateSignatureKeysCallback(
    private val flow: Flow,
    private val context: Context,
    private val storageManager: StorageManager,
    private val extraParameters: Bundle
) : (Boolean, String, Boolean) -> Unit {
    /**
     * Only success decides the branch, and allKeysAreReady is not read.
     */
    override fun invoke(success: Boolean, deviceId: String, allKeysAreReady: Boolean) {
        Logger.i("$deviceId - createSigningKeys completed: $success")
        if (success) {
            flow.continueFlow(context, storageManager, extraParameters)
        } else {
            flow.abortFlow(context, storageManager, extraParameters)
        }
    }
}
