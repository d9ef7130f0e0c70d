/*
 * Builds a log message with the device id, read at call time, and whether the step passed.
 */
package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.core.storage.StorageManager

internal class PassedStepMessage(
    private val storageManager: StorageManager,
    private val passedStep: Boolean
) : () -> String {
    override fun invoke(): String {
        return "${storageManager.deviceId} - passed step: $passedStep"
    }
}
