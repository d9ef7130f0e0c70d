/*
 * Root detector built on RootBeer that logs a warning whenever one of five overridden checks
 * reports a hit. It exposes RootBeer's overall isRooted result through RootChecker. Callers get it
 * through getInstance, which builds one shared instance with RootBeer's own logging turned off.
 */
package com.pritelio.sdk.bl.core.root

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.pritelio.lib.rootbeer.RootBeer
import com.pritelio.sdk.bl.logger.Logger

class RootManager private constructor(context: Context) : RootBeer(context), RootChecker {
    /**
     * Returns its input unchanged so each override can wrap the parent result in one expression.
     * It logs only positive detections.
     */
    fun logDetection(detectionResult: Boolean, message: String): Boolean {
        if (detectionResult) {
            Logger.w("DEVICE IS NOT ALLOWED: $message")
        }
        return detectionResult
    }


    override fun checkForDangerousProps(): Boolean {
        return logDetection(super.checkForDangerousProps(), "dangerous properties detected")
    }

    override fun checkForNativeLibraryReadAccess(): Boolean {
        return logDetection(super.checkForNativeLibraryReadAccess(), "Native libs read access")
    }

    override fun checkForRWPaths(): Boolean {
        return logDetection(super.checkForRWPaths(), "RW paths changed")
    }

    override fun checkPackNative(): Boolean {
        return logDetection(super.checkPackNative(), "Has root native")
    }

    override fun checkSuExists(): Boolean {
        return logDetection(super.checkSuExists(), "su exists")
    }

    override fun isDeviceRooted(): Boolean {
        return isRooted
    }

    // Create an instance of the RootBeer class
    companion object {
        /**
         * This is writable so tests can put in a fake RootChecker. getInstance then returns that
         * fake instead of building a RootManager.
         */
        @VisibleForTesting
        var instance: RootChecker? = null

        /**
         * Only the first call uses context to build the instance. Later calls ignore their
         * argument and return the stored one.
         */
        fun getInstance(context: Context): RootChecker {
            if (instance == null) {
                instance = RootManager(context).apply {
                    setLogging(false)
                }
            }
            return instance!!
        }
    }
}
