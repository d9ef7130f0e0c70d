package com.pritelio.sdk.bl.upgrade

import android.content.Context
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.upgrade.migrations.UpgradeCloudCosignerPlayerCertificate
import com.pritelio.sdk.bl.upgrade.migrations.UpgradeMigrationRedownloadCertificates
import com.pritelio.sdk.bl.upgrade.migrations.UpgradeMigrationSendClientVersion
import com.pritelio.sdk.bl.upgrade.migrations.UpgradeMigrationV90AddPrefixToSharedPrefsGroup

/**
 * Picks the migrations of a [MigrationType] and runs those whose shouldUpgrade holds; upgradeCount
 * counts the ones performed.
 */
class UpgradeRepo(val context: Context) {

    enum class MigrationType { PRE_INIT, UPGRADE, RUNTIME }

    var upgradeCount = 0

    fun storeVersionCode(versionCode: Long) {
        MultiDeviceManager.getInstance().getSdkVersionCode().set(versionCode)
    }

    /**
     * PRE_INIT moves the old shared prefs before any StorageManager reads them; UPGRADE runs at
     * initialize for the device; RUNTIME renews expired or missing certificates.
     *
     * @return true when at least one migration was performed
     */
    fun checkUpgradeNeeded(
        previousSdkVersion: Long,
        newSdkVersion: Long,
        deviceId: String? = null,
        migrationType: MigrationType = MigrationType.UPGRADE,
    ): Boolean {
        val steps = when (migrationType) {
            MigrationType.PRE_INIT -> listOf(UpgradeMigrationV90AddPrefixToSharedPrefsGroup())
            MigrationType.UPGRADE -> listOf(
                UpgradeMigrationRedownloadCertificates(),
                UpgradeMigrationSendClientVersion(),
                UpgradeCloudCosignerPlayerCertificate()
            )
            MigrationType.RUNTIME -> listOf(UpgradeMigrationRedownloadCertificates(), UpgradeCloudCosignerPlayerCertificate())
        }
        upgradeCount = 0
        runMigrations(this, steps, migrationType, newSdkVersion, previousSdkVersion, deviceId ?: "")
        return upgradeCount > 0
    }
}
