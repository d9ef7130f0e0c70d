/*
 * Starts a flow: it logs a start message and then hands control to the flow through the same
 * continueFlow call used to advance it.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

suspend fun startFlowCoroutine(
    flow: Flow,
    context: Context,
    storageManager: StorageManager,
    extraParams: Bundle
) {
    // Passes the message object, not a formatted string, so its text is built only if Logger
    // invokes it.
    Logger.d(StartFlowMessage(storageManager, flow))
    flow.continueFlow(context, storageManager, extraParams)
}
