/*
 * Decides whether the SDK still has to report its client version to the server for a device and,
 * if so, sends it off the calling thread. shouldUpgrade compares the stored lastSentClientVersion
 * with toNewVersion and also requires the sentClientVersion flag. performUpgrade then launches a
 * coroutine on the IO dispatcher, calls the API and passes the HTTP outcome to finishUpgrade.
 * finishUpgrade records toNewVersion as last sent only on success, so a failed call leaves the
 * step eligible on the next run.
 */
package com.pritelio.sdk.bl.upgrade.migrations

import android.content.Context
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpgradeMigrationSendClientVersion: UpgradeStep, CoroutineScope {

    private val migrationName = "UpgradeMigrationSendClientVersion"

    override val name: String = migrationName

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * Returning false makes the step asynchronous: performUpgrade returns before the network call
     * completes and reports through the callback.
     */
    override fun shouldBeSync(context: Context, previousVersion: Long, toNewVersion: Long): Boolean = false

    override fun shouldUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?): Boolean {
        if (deviceId == null) {
            Logger.e("Failed to check shouldUpgrade, missing deviceId")
            return false
        }

        val storageManager =
            StorageManager.get(context, deviceId)

        val lastSentClientVersion = storageManager.lastSentClientVersion.value()
        // Example: a lastSentClientVersion of 89 with a toNewVersion of 91 gives true; once 91 has
        // been stored, the same check gives false.
        val sdkVersionIsOld = lastSentClientVersion < toNewVersion
        val sentClientVersion = storageManager.sentClientVersion.value()
        Logger.i("$deviceId - lastSentClientVersion: $lastSentClientVersion, newVersion: $toNewVersion, sdkVersionIsOld: $sdkVersionIsOld, sentClientVersion: $sentClientVersion")

        // Both conditions must hold, so a false sentClientVersion suppresses the send whatever the
        // version gap.
        val sendClientVersion = sdkVersionIsOld && sentClientVersion
        if (sendClientVersion) {
            Logger.i("$deviceId - performing version upgrade, sending client version $toNewVersion")
        }
        return sendClientVersion  }

    override fun performUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?, callback: (success: Boolean) -> Unit) {
        // Device storage cannot be resolved without an id, so the step ends here without calling
        // the callback.
        if (deviceId == null) {
            Logger.e("Failed to performUpgrade, missing deviceId")
            return
        }

        // The coroutine runs in this class's scope, whose context is Dispatchers.IO, so the
        // blocking execute() call ties up an IO thread rather than the caller's thread.
        launch {
            withContext(coroutineContext) {
                val storageManager =
                    StorageManager.get(context, deviceId)
                var success = false
                // A non-2xx response leaves success false through isSuccessful, and any thrown
                // error also leaves it false instead of escaping the coroutine.
                try {
                    Api.with(storageManager).sendClientVersion(ClientVersionBody()).execute()
                        .let {
                            success = it.isSuccessful
                        }
                } catch (err: Throwable) {
                    Logger.e(err, "$deviceId - Failed to call sendClientVersion")
                }
                finishUpgrade(context, previousVersion, toNewVersion, success, deviceId, callback)
            }
        }
    }

    override fun finishUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, success: Boolean, deviceId: String?, callback: (success: Boolean) -> Unit) {
        if (deviceId == null) {
            Logger.e("Failed to finishUpgrade, missing deviceId")
        } else {
            if (success) {
                val storageManager =
                    StorageManager.get(context, deviceId)
                // Storing the version is what makes shouldUpgrade return false next time for the
                // same toNewVersion.
                storageManager.lastSentClientVersion.set(toNewVersion)
            }
            Logger.i("$deviceId - completed running upgrade migration: $name, success: $success")
        }
        // Reached on both the null and the non-null path, after the store write when the call
        // succeeded.
        callback(success)
    }
}
