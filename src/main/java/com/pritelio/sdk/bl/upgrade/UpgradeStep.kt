/*
 * Defines the contract for one migration. shouldUpgrade decides whether the step applies,
 * performUpgrade does the work, and finishUpgrade reports the outcome through a callback.
 */
package com.pritelio.sdk.bl.upgrade

import android.content.Context

// Used to provide interface for BL updates
interface UpgradeStep {
    val name: String
    fun shouldUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String? = null): Boolean
    fun shouldBeSync(context: Context, previousVersion: Long, toNewVersion: Long): Boolean
    /**
     * The callback defaults to a no-op, so a caller that passes none, such as runMigrations, gets
     * no completion signal.
     */
    fun performUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        deviceId: String? = null,
        callback: (success: Boolean) -> Unit = {}
    )
    fun finishUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        success: Boolean,
        deviceId: String? = null,
        callback: (success: Boolean) -> Unit = {}
    )
}
