/*
 * Runs each upgrade step in list order: a step that says it applies is performed and counted on
 * the repo. An exception from one step is logged and the remaining steps still run. Only the
 * UPGRADE type then saves the new version code.
 */
package com.pritelio.sdk.bl.upgrade

import com.pritelio.sdk.bl.logger.Logger

fun runMigrations(
    repo: UpgradeRepo,
    asyncMigrations: List<UpgradeStep>,
    migrationType: UpgradeRepo.MigrationType,
    newVersionCode: Long,
    previousVersionCode: Long,
    deviceId: String,
) {
    asyncMigrations.forEach { upgradeStep ->
        runCatching {
            if (upgradeStep.shouldUpgrade(repo.context, previousVersionCode, newVersionCode, deviceId)) {
                Logger.i("Need to perform $migrationType ${upgradeStep.name}")
                upgradeStep.performUpgrade(repo.context, previousVersionCode, newVersionCode, deviceId)
                // This counts steps whose performUpgrade has returned. A step that works in a
                // coroutine may still be running at this point.
                repo.upgradeCount++
            } else {
                Logger.i("No need to perform $migrationType migration:${upgradeStep.name}")
            }
        }.exceptionOrNull()?.run {
            Logger.e("Failed to run ${upgradeStep.name}", this)
        }
    }

    // Other migration types leave the stored version code unchanged.
    if (migrationType == UpgradeRepo.MigrationType.UPGRADE) {
        // store latest version
        // Store the new version code after we're done
        // iterating on the upgrade steps above
        repo.storeVersionCode(newVersionCode)
    }
}
