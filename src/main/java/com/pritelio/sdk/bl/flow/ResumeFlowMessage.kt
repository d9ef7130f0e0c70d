/*
 * Builds, each time it is invoked, a log line with the device id and the flow's extra parameters.
 */
package com.pritelio.sdk.bl.flow

import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager

class ResumeFlowMessage(
    private val storageManager: StorageManager,
    private val extraParams: Bundle
) : () -> String {
    override fun invoke(): String {
        // The bundle is put in the text through its toString.
        return "${storageManager.deviceId} - extraParams: $extraParams"
    }
}
