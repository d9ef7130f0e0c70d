/*
 * SettingsRepo is a process-wide singleton that gathers SDK version and device details, packages
 * or uploads the log files, and runs SDK version upgrade and migration checks. A map of device
 * details is the shared source for the debug text, the metadata map and the initialization log
 * lines. The upgrade and migration checks read the SDK version code stored through
 * MultiDeviceManager, pair it with the hard-coded current code and hand the decision to a fresh
 * UpgradeRepo. Log upload runs on the object's own IO-bound coroutine scope and reports its
 * outcome only through a callback.
 */
package com.pritelio.sdk.bl.main

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import androidx.core.content.FileProvider
import com.pritelio.client.extensions.getTimezone
import com.pritelio.sdk.Bridge
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequestBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.logger.filelogger.FileManager
import com.pritelio.sdk.bl.upgrade.UpgradeRepo
import java.io.IOException
import java.time.Duration
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object SettingsRepo : CoroutineScope {
    /**
     * The context is just Dispatchers.IO with no Job, so every coroutine launched from this object
     * runs on the IO pool and has no parent job here that could cancel it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * Starts null and lives in the singleton, so whatever is set here is shared across the whole
     * process.
     */
    @get:RestrictTo(LIBRARY_GROUP_PREFIX)
    @set:RestrictTo(LIBRARY_GROUP_PREFIX)
    var bridgeDetails: Bridge? = null

    @RestrictTo(LIBRARY_GROUP_PREFIX)
    @Throws(IOException::class)
    fun getUriForLogFiles(context: Context): Uri? {
        // The debug info is logged before zipping so that it is included in the zipped log files.
        Logger.i(getDebugInfo(context))
        val zipFile = FileManager().zipLogs(context)
        return if (zipFile != null && zipFile.exists() && zipFile.canRead())
            // FileProvider only resolves this authority if the app declares a provider named
            // packageName plus ".provider".
            FileProvider.getUriForFile(context, context.packageName + ".provider", zipFile)
        else {
            Logger.e("Unable to create zipFile")
            null
        }
    }

    fun getDebugInfo(context: Context): String {
        // The version line ends in an explicit newline as well as appendLine's, leaving a blank
        // line, and the details map is appended in its toString form, such as {AndroidVersion=...,
        // SdkVersion=...}.
        return StringBuilder().apply {
            // version
            appendLine("Pritelio version:${getVersionString()}\n")
            // users info
            appendLine(MultiDeviceManager.getInstance().usersStatus(context)).appendLine()
            // other valuable info
            append(valuableInfo())
        }.toString()
    }

    /**
     * Method to get the SDK version code
     *
     * @return The SDK version code
     */
    fun getCurrentSdkVersionCode(): Long {
        // Must stay equal to the numeric suffix in getVersionString, which also reads 187.
        return 187L
    }

    fun getVersionChangeInfo(): String {
        return StringBuilder().apply {
            // This is the version code that was stored earlier, compared against the current code,
            // for example 186 against 187.
            val previousSdkVersion = MultiDeviceManager.getInstance().getSdkVersionCode().value()
            val newSdkVersion = getCurrentSdkVersionCode()

            appendLine("previous version code: $previousSdkVersion, current sdk version code:$newSdkVersion")
        }.toString()

    }

    /**
     * Method to get an indication if the user of the device, as identified by the device id, needs an upgrade
     * because the previous SDK version is not the same as the current one.
     *
     * @param context The context
     * @param deviceId The deviceId representing the user
     * @return True if an upgrade is needed for the user, false otherwise
     */
    internal fun checkNeedsUpgrade(context: Context, deviceId: String): Boolean {
        // The comparison is logged before any upgrade decision is made, so the log shows it even
        // if the upgrade check throws.
        val versionChangeInfo = getVersionChangeInfo()
        Logger.i(versionChangeInfo)

        val previousSdkVersion = MultiDeviceManager.getInstance().getSdkVersionCode().value()
        val newSdkVersion = getCurrentSdkVersionCode()

        val upgradeRepo = UpgradeRepo(context)

        return upgradeRepo.checkUpgradeNeeded(
            previousSdkVersion,
            newSdkVersion,
            deviceId
        )

    }

    /**
     *
     * Returns the stored user state (when a device id is given) together with device and SDK details.
     * @return Additional details
     */
    internal fun getMetadata(context: Context, deviceId: String?): HashMap<String, Any?> {
        // User state goes in first and the device details second, so any key present in both ends
        // up with the device value; if anything throws, the map is returned holding only what was
        // added before the failure, which may be nothing.
        val metadata: HashMap<String, Any?> = HashMap()
        try {
            if (deviceId != null) {
                metadata.putAll(StorageManager.get(context, deviceId).userState())
            }
            metadata.putAll(valuableInfo())
        } catch (e: Throwable) {
            Logger.e(e, "Failed to get metadata")
        }
        return metadata
    }

    /**
     *
     * method to run the pre-initialize migrations of the Pritelio SDK
     */
    internal fun runPreInitializeMigrations(context: Context, previousSdkVersion: Long): Boolean {
        val upgradeRepo = UpgradeRepo(context)
        // The same code is passed as both previous and new, so only the PRE_INIT migration type
        // sets this call apart from an upgrade check.
        return upgradeRepo.checkUpgradeNeeded(
            previousSdkVersion,
            previousSdkVersion,
            migrationType = UpgradeRepo.MigrationType.PRE_INIT
        )
    }

    /**
     * Method to run the runtime migrations of the Pritelio SDK
     */
    internal fun runRuntimeMigrations(context: Context): Boolean {

        val previousSdkVersion = MultiDeviceManager.getInstance().getSdkVersionCode().value()
        // The new code is set to the stored one rather than to getCurrentSdkVersionCode, so this
        // check never sees the 187 constant.
        val newSdkVersion = previousSdkVersion
        val upgradeRepo = UpgradeRepo(context)

        return upgradeRepo.checkUpgradeNeeded(
            previousSdkVersion,
            newSdkVersion,
            migrationType = UpgradeRepo.MigrationType.RUNTIME
        )
    }

    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun getVersionString(delimiter: String = "_"): String {
        // With the default delimiter this yields "2.9.7_187", the form used by the debug info and
        // the device details.
        return "2.9.7" + delimiter + "187"
    }

    internal fun onPritelioSdkInitialized(context: Context, deviceId: String): Boolean {
        Logger.i("$deviceId - ************* Pritelio SDK Initialized *************\n")
        Logger.i("$deviceId - Pritelio SDK version:${getVersionString()}")
        Logger.i("$deviceId - Info:${valuableInfo()}")

        return checkNeedsUpgrade(context, deviceId)
    }

    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun sendLogs(context: Context, deviceId: String, callback: (Boolean) -> Unit) {
        launch {
            // Inside launch, coroutineContext is the coroutine's own context, so this withContext
            // stays on the same IO dispatcher.
            withContext(coroutineContext) {
                try {
                    Logger.i(getDebugInfo(context))
                    val logsText = FileManager().getLogText(context)
                    // A null or empty log text reports false without any network call.
                    if (logsText.isNullOrEmpty()) {
                        Logger.i("could not get logs")
                        callback(false)
                    } else {
                        // runBlocking holds the current IO thread until the synchronous execute()
                        // returns, so the callback runs on an IO thread, not the main thread.
                        runBlocking {
                            withContext(Dispatchers.IO) {
                                val result = Api.with(StorageManager.get(context, deviceId))
                                    .uploadLogs(UploadLogsRequestBody(logsText)).execute()
                                callback(result.isSuccessful)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Any error from reading the logs or from the upload is logged and reported as
                    // false.
                    Logger.e(e, "could not get logs")
                    callback(false)
                }
            }
        }
    }

    @RestrictTo(LIBRARY_GROUP_PREFIX)
    fun valuableInfo(): Map<String, Any?> {
        // A linked map keeps the keys in the order they are inserted here, so logs and metadata
        // list them in a stable order.
        return linkedMapOf<String,Any?>().apply {
            this["AndroidVersion"] = Build.VERSION.SDK_INT
            this["SdkVersion"] = getVersionString()
            this["Device"] = "${Build.MANUFACTURER}/${Build.DEVICE}/${Build.MODEL}/${Build.PRODUCT}"
            this["TimeZone"] = getTimezone(Date())
            // For example 3723000 ms gives "PT1H2M3S", then "T1H2M3S" after removing P, then "
            // 1H2M3S" after replacing T, and " 1h2m3s" when lowercased, keeping the leading space.
            this["Uptime"] = Duration.ofMillis(SystemClock.uptimeMillis()).toString().replace("P","").replace("T"," ").lowercase(Locale.getDefault())
            this["OSVersion"] = System.getProperty("os.version")
            this["VersionRelease"] = Build.VERSION.RELEASE
            this["VersionIncremental"] = Build.VERSION.INCREMENTAL
            this["Brand"] = Build.BRAND
            this["Host"] = Build.HOST
            this["Display"] = Build.DISPLAY
        }
    }

}
