/*
 * Produces a log line lazily: it is a function returning a String, and its text, built on each
 * call, names the device, the flow and the current thread.
 */
package com.pritelio.sdk.bl.flow

import com.pritelio.sdk.bl.core.storage.StorageManager

class ContinueFlowMessage(
    private val storageManager: StorageManager,
    private val flow: Flow
) : () -> String {
    override fun invoke(): String {
        // Thread id and name are read at call time, so they describe whichever thread invokes
        // this.
        return "${storageManager.deviceId} continue flow ${flow.name} in thread id:${Thread.currentThread().id} - name:${Thread.currentThread().name}"
    }
}
