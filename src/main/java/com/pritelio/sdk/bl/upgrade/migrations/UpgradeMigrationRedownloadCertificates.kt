package com.pritelio.sdk.bl.upgrade.migrations

import android.content.Context
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.environment.Environment
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.redownloadCertificates
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Upgrade step that re-downloads service certificates for one signer or for every stored signer,
 * and records the overall result in the shared updatedCertificates flag.
 */
internal class UpgradeMigrationRedownloadCertificates : UpgradeStep, CoroutineScope {

    override val name = "UpgradeMigrationRedownloadCertificates"
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    override fun finishUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, success: Boolean, deviceId: String?, callback: (success: Boolean) -> Unit) {
        // Storing the result lets later shouldUpgrade calls skip the download once the flag is
        // true.
        MultiDeviceManager.getInstance().updatedCertificates.set(success)
        Logger.i("$deviceId - completed running upgrade migration: $name, success: $success")
        callback(success)

    }

    override fun performUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?, callback: (success: Boolean) -> Unit) {
        // A given device id limits the redownload to its signer, otherwise all signers are handled
        val storageManagerList = if (!deviceId.isNullOrEmpty()) {
            val storageManager = StorageManager.get(context, deviceId)
            listOf(storageManager)
        } else {
            StorageManager.getAll()
        }
        // Each signer downloads in its own job; the upgrade finishes once all jobs are joined
        if (storageManagerList.isNotEmpty()) {
            launch {
                withContext(coroutineContext) {
                    var successUpdatingCertificates = true
                    val downloadJobs = storageManagerList.map {
                        launch {
                            withContext(coroutineContext) {
                                val success = Api.redownloadCertificates(it)
                                Logger.i("$deviceId - Re-downloaded certificates for: ${it.environment().env()}, successUpdatingCertificates:$successUpdatingCertificates, downloadSuccess:$success")
                                // One failed download makes the combined result false, no matter
                                // how the others end. Only false is written, so downloads ending
                                // at once cannot write a stale true over it.
                                if (!success) successUpdatingCertificates = false
                            }
                        }
                    }
                    // Every download must complete before the combined result is reported.
                    downloadJobs.forEach {
                        it.join()
                    }

                    finishUpgrade(context, previousVersion, toNewVersion, successUpdatingCertificates, deviceId, callback)
                }
            }
        }
    }

    override fun shouldBeSync(context: Context, previousVersion: Long, toNewVersion: Long): Boolean {
        // The step runs asynchronously and reports completion through callback.
        return false
    }

    override fun shouldUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?): Boolean {
        // We use the device id because for different signers we might have different server environment
        if (deviceId != null) {
            val environment: Environment = StorageManager.get(context, deviceId).environment()
            Logger.i("$deviceId - $name shouldUpgrade using environment: ${environment.env()} logTag: ${environment.logTag}")
        }

        val multiDeviceManager = MultiDeviceManager.getInstance()
        val hasServiceCertificatesDownloaded = multiDeviceManager.hasDownloadedServiceCertificates(context, deviceId)

        // Version change, new runtime, new download
        if (previousVersion < toNewVersion) {
            Logger.i("$deviceId - performing version upgrade, redownload certificates")
            // Clearing the flag here makes the check below return true on every version increase.
            multiDeviceManager.updatedCertificates.set(false)
        }
        // A flag that is false or unset counts as not updated, so either condition alone triggers
        // a redownload.
        val shouldRedownloadCertificates = !hasServiceCertificatesDownloaded || !(multiDeviceManager.updatedCertificates.valueOrDefault() == true)

        // Expired certificates reset the downloaded flag so that all of them are downloaded again
        val updatedCertificatesExpired = multiDeviceManager.updatedCertificates.isExpired()
        Logger.i("$deviceId - should redownload certificates: $shouldRedownloadCertificates, we have certificates: $hasServiceCertificatesDownloaded ,due to expiration: $updatedCertificatesExpired")
        if (updatedCertificatesExpired) {
            Logger.i("$deviceId - certificates are expired, we should reset the isDownloadedServiceCertificates flag and redownload all certificates")
            // The reset runs after the result is computed, so it affects only later checks through
            // hasDownloadedServiceCertificates, not this one.
            multiDeviceManager.resetDownloadedServiceCertificates(context, deviceId)
        }
        return shouldRedownloadCertificates
    }
}
