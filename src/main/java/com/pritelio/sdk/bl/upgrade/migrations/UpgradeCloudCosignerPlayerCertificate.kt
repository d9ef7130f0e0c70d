/*
 * Ensures a device has a usable cloud cosigner player certificate. shouldUpgrade reads the stored
 * cloud cosigner player id through StorageManager and asks for the step when that id is empty or
 * its stored key cannot verify. performUpgrade fetches the certificate through CertificateRepo in
 * a coroutine. It then hands the result to finishUpgrade, which logs it and calls the callback.
 * Because the class is its own CoroutineScope on Dispatchers.IO, performUpgrade returns before the
 * download finishes.
 */
package com.pritelio.sdk.bl.upgrade.migrations

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.CertificateRepo
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpgradeCloudCosignerPlayerCertificate : UpgradeStep, CoroutineScope {

    override fun finishUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        success: Boolean,
        deviceId: String?,
        callback: (success: Boolean) -> Unit
    ) {
        Logger.i("$deviceId - completed running upgrade migration: $name, success: $success")
        callback(success)
    }

    override fun performUpgrade(
        context: Context,
        previousVersion: Long,
        toNewVersion: Long,
        deviceId: String?,
        callback: (success: Boolean) -> Unit
    ) {
        // This early return skips finishUpgrade, so the callback is never called when deviceId is
        // null.
        if (deviceId == null) {
            Logger.e("Failed to performUpgrade, missing deviceId")
            return
        }
        launch {
            withContext(coroutineContext) {
                var success = false
                // download the cloud cosigner player certificate; success when one was returned
                try {
                    success = CertificateRepo(context, deviceId).getCloudCosignerPlayerCertificate() != null
                } catch (error: Throwable) {
                    Logger.e(error, "$deviceId - Failed to call get player certificate")
                }

                // This is reached after both the try and the catch, so the callback fires once per
                // launched run.
                finishUpgrade(context, previousVersion, toNewVersion, success, deviceId, callback)
            }
        }
    }

    override fun shouldBeSync(context: Context, previousVersion: Long, toNewVersion: Long): Boolean = false

    override fun shouldUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?): Boolean {
        // An empty id is rejected as well as a null one, and no upgrade is requested.
        if (deviceId.isNullOrEmpty()) {
            Logger.i("$name - Failed to check shouldUpgrade, missing deviceId")
            return false
        }
        val storageManager = StorageManager.get(context, deviceId)
        val cloudCosignerPlayerId = storageManager.cloudCosignerPlayerId.value()
        // With no stored id there is no key to check, so the certificate must be downloaded.
        if (cloudCosignerPlayerId.isEmpty()) {
            Logger.i("$deviceId - cloudCosignerPlayerId is empty, we should download the cloud cosigner player certificate")
            return true
        }
        // A key that cannot verify is treated as missing, which makes shouldUpgrade return true.
        val hasCloudCosignerPlayerCertificate = storageManager.getPlayerCertificateKey(cloudCosignerPlayerId).canVerify()
        Logger.i("$deviceId - hasCloudCosignerPlayerCertificate: $hasCloudCosignerPlayerCertificate for $cloudCosignerPlayerId")
        return !hasCloudCosignerPlayerCertificate
    }

    override val name: String = "UpgradeCloudCosignerPlayerCertificate"

    /**
     * The context holds only a dispatcher and no Job, so launched coroutines have no parent that
     * could cancel them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

}
