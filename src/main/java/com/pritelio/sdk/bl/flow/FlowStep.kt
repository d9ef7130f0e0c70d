/*
 * Defines one serializable step of a Flow, with hooks for starting, repeating, undoing and back
 * navigation. Every hook has a default body, so a step overrides only the hooks it needs.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import java.io.Serializable

interface FlowStep : Serializable {

    val name: String

    /**
     * The default does nothing. RegisterAndGetBackupKeysStep overrides it and ends by calling
     * continueFlow or abortFlow on the flow.
     */
    fun start(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow
    ) {
    }

    fun shouldRepeat(
        flow: Flow,
        storageManager: StorageManager,
        extraParameters: Bundle
    ): Boolean {
        // By default a step is not repeated.
        return false
    }

    fun canGoBackTo(flow: Flow, storageManager: StorageManager): Boolean {
        return true
    }

    fun undoStep(
        flow: Flow,
        storageManager: StorageManager,
        extraParameters: Bundle
    ) {
    }

    fun canGoBackFrom(storageManager: StorageManager): Boolean {
        return true
    }

    fun canShowBackButton(storageManager: StorageManager): Boolean {
        return true
    }

    /**
     * Quitting from a step is refused unless the step overrides this.
     */
    fun canQuitFromStep(): Boolean {
        return false
    }

    fun isPassedStep(
        flow: Flow,
        storageManager: StorageManager,
        extraParameters: Bundle
    ): Boolean {
        // By default a step does not count as passed.
        return false
    }
}
