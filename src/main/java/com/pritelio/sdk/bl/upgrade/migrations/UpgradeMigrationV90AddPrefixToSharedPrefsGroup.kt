/*
 * Copies an older SDK's shared preferences files to names with the "pritelio_ncw_internal_" prefix
 * and re-imports each device's enrolling-player key, for upgrades from versions 1 through 90.
 * performUpgrade runs synchronously. copyDeviceSharedPrefs first copies DEVICE.xml and removes its
 * applicationVersion entry. copyAndRenameDeviceSharedPrefs then reads the device ids stored in the
 * DEVICE group, copies each <id>.xml to its prefixed name and calls migrateEnrollPlayerKeys for
 * it. That step reads the stored csrRequest and private key, rebuilds the public key, makes a
 * self-signed certificate and imports the pair through the device's StorageManager. Files are
 * copied, not moved, and a failure in any step only clears the success flag passed to the
 * callback.
 */
package com.pritelio.sdk.bl.upgrade.migrations

import android.annotation.SuppressLint
import android.content.Context
import com.pritelio.client.mpcwrapper.toPrivateKey
import com.pritelio.client.mpcwrapper.toSelfSignedCertificate
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.base.StringSetPreference
import com.pritelio.client.preferences.preferences.LongPreference
import com.pritelio.client.preferences.preferences.StringCryptoPreference
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.upgrade.UpgradeStep
import java.io.File
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PublicKey
import java.security.spec.RSAPrivateKeySpec
import java.security.spec.RSAPublicKeySpec

class UpgradeMigrationV90AddPrefixToSharedPrefsGroup : UpgradeStep {
    private val migrationName = "UpgradeMigrationV90AddPrefixToSharedPrefsGroup"

    override val name: String = migrationName

    /**
     * True makes this step synchronous: performUpgrade calls finishUpgrade before it returns.
     */
    override fun shouldBeSync(context: Context, previousVersion: Long, toNewVersion: Long): Boolean = true

    override fun shouldUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?): Boolean {
        // check that we migrate only from versions earlier than this version
        val migrateLowBound = 1L
        val migrateHighBound = 91L
        // The range is half-open, so a previousVersion of 90 qualifies while 91 and 0 do not.
        return migrateLowBound <= previousVersion && previousVersion < migrateHighBound
    }

    /**
     * Rebuilds an RSA public key by pairing the private key's modulus with the fixed exponent
     * 65537; the private exponent is not used. Any failure, such as a key that is not RSA, is
     * logged and yields null.
     */
    fun derivePublicKey(privateKey: Key): PublicKey? {
        return try {
            val keyConverter = KeyFactory.getInstance("RSA")
            val privateKeySpec = keyConverter.getKeySpec(privateKey, RSAPrivateKeySpec::class.java)
            val publicKeySpec = RSAPublicKeySpec(privateKeySpec.modulus, BigInteger.valueOf(65537))
            keyConverter.generatePublic(publicKeySpec)
        } catch (err: Throwable) {
            Logger.e("failed to get enroll player public key", err)
            null
        }
    }

    fun migrateEnrollPlayerKeys(context: Context, deviceId: String) {
        try {
            // get storage manager for device id after migration of its shared prefs
            val storageManager = StorageManager.get(context, deviceId)

            // Reads csrRequest from the preference group named by the bare device id; a null value
            // skips the copy.
            val csrRequest = StringCryptoPreference(context, deviceId, "csrRequest").value()
            csrRequest?.let {
                storageManager.csrRequest.set(it)
            }

            val enrollingPlayerPrefs = PasswordCryptoPreference(context, deviceId, "EnrollingPlayer") { }
            val hasEnrollingPlayerKey = enrollingPlayerPrefs.containsKey("EnrollingPlayer")
            if (hasEnrollingPlayerKey) {
                // The device id serves as the password, both for decrypting the stored key and for
                // opening the key importer below.
                val password = deviceId.toCharArray()
                val enrollingPlayerPrivateKeyBytes = enrollingPlayerPrefs.value("EnrollingPlayer", password)
                // An error, a null result or an all-zero result is treated as a missing key.
                if (enrollingPlayerPrivateKeyBytes.error != null || enrollingPlayerPrivateKeyBytes.result == null || enrollingPlayerPrivateKeyBytes.result.isZeroBytes()) {
                    Logger.e("$deviceId - enrolling player key value not found")
                } else {
                    val enrollingPlayerPrivateKey = enrollingPlayerPrivateKeyBytes.result?.toPrivateKey()
                    val enrollingPlayerPublicKey = enrollingPlayerPrivateKey?.let { derivePublicKey(it) }
                    val keyPair = KeyPair(enrollingPlayerPublicKey, enrollingPlayerPrivateKey)
                    // The certificate is built from the pair with the given subject name and
                    // signature algorithm; a null result skips the import without logging.
                    val csr = keyPair.toSelfSignedCertificate("ExampleVendor", "SHA256withRSAEncryption")
                    if (csr != null) {
                        // import the generated key and certificate pair
                        storageManager.getKeyImporter(password).importKeyPair(keyPair, csr)
                    }
                }
            } else {
                Logger.e("$deviceId - enrolling player key not found")
            }
        } catch (err: Throwable) {
            // Errors here are only logged, so copyAndRenameDeviceSharedPrefs still counts the
            // device as copied.
            Logger.e("$deviceId - failed to migrate enroll player keys", err)
        }
    }

    /**
     * File names are concatenated onto sharedPrefsDirPath directly, so the path must end with a
     * separator. The method also returns true when DEVICE.xml is absent, and returns false only if
     * the copy or the removal throws.
     */
    fun copyDeviceSharedPrefs(context: Context, sharedPrefsDirPath: String): Boolean {
        val success = try {
            val newDeviceSharedPrefsPath = "pritelio_ncw_internal_DEVICE.xml"
            val deviceSharedPrefsPath = "DEVICE.xml"

            val sharedPrefs = File("$sharedPrefsDirPath$deviceSharedPrefsPath")
            if (sharedPrefs.exists()) {
                Logger.i("found ${sharedPrefs.path} shared prefs")
                val newSharedPrefsFile = File("$sharedPrefsDirPath$newDeviceSharedPrefsPath")
                // With overwrite set to true, a rerun replaces a prefixed file left by an earlier
                // attempt.
                sharedPrefs.copyTo(newSharedPrefsFile, overwrite = true)
                Logger.i("copied ${sharedPrefs.path} to ${newSharedPrefsFile.path}")
            } else {
                Logger.i("did not find ${sharedPrefs.path} shared prefs")
            }

            // This runs after the file copy, so the entry is removed from the DEVICE group only
            // once its file has been duplicated.
            LongPreference(context, "DEVICE", "applicationVersion", -1L).remove()

            true
        } catch (err: Throwable) {
            Logger.e("failed to copy DEVICE.xml shared prefs", err)
            false
        }
        Logger.i("finished migrating MultiDeviceManager success: $success")
        return success
    }

    /**
     * A failing device does not stop the loop; it clears success while the remaining ids are still
     * processed. An empty id set returns true.
     */
    fun copyAndRenameDeviceSharedPrefs(context: Context, sharedPrefsDirPath: String): Boolean {
        var success = true
        val deviceIds = StringSetPreference(context, "DEVICE", "deviceIds").allItems()
        Logger.i("found $deviceIds device ids in MultiDeviceManager under DEVICE group")

        // Example: for ids {a, b} with only a.xml present, a.xml is copied to
        // pritelio_ncw_internal_a.xml and a's keys are migrated, b is logged as not found, and the
        // method still returns true.
        for (deviceId in deviceIds) {
            val deviceSharedPrefsPath = "$deviceId.xml"
            try {
                val sharedPrefs = File("$sharedPrefsDirPath$deviceSharedPrefsPath")
                if (sharedPrefs.exists()) {
                    Logger.i("found ${sharedPrefs.path} shared prefs")
                    val newDeviceSharedPrefsPath = "pritelio_ncw_internal_$deviceId.xml"
                    val newSharedPrefsFile = File("$sharedPrefsDirPath$newDeviceSharedPrefsPath")
                    sharedPrefs.copyTo(newSharedPrefsFile, overwrite = true)
                    Logger.i("copied ${sharedPrefs.path} to ${newSharedPrefsFile.path}")

                    // Only devices whose file existed get their keys migrated.
                    migrateEnrollPlayerKeys(context, deviceId)
                } else {
                    Logger.i("did not find ${sharedPrefs.path} shared prefs")
                }
            } catch (err: Throwable) {
                Logger.e("failed to copy and rename $deviceSharedPrefsPath shared prefs", err)
                success = false
            }
        }
        return success
    }

    @SuppressLint("SdCardPath")
    override fun performUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, deviceId: String?, callback: (success: Boolean) -> Unit) {
        var success = true
        try {
            // The path is built from the package name rather than from a Context directory, hence
            // the lint suppression.
            val sharedPrefsDirPath = "/data/data/${context.packageName}/shared_prefs/"

            // first copy the local devices shared prefs as-is (if they exist)
            val copiedDeviceSharedPrefs = copyDeviceSharedPrefs(context, sharedPrefsDirPath)

            // then read the device ids from the old DEVICE/deviceIds shared prefs and
            // copy each device's shared prefs under the internal prefix
            if (!copyAndRenameDeviceSharedPrefs(context, sharedPrefsDirPath) || !copiedDeviceSharedPrefs) {
                // Reached if either copy reported failure; the per-device copy has already run
                // even when the DEVICE.xml copy failed.
                success = false
            }
        } catch (err: Throwable) {
            Logger.e("failed to migrate shared prefs", err)
            success = false
        }
        finishUpgrade(context, previousVersion, toNewVersion, success, deviceId, callback)
    }

    override fun finishUpgrade(context: Context, previousVersion: Long, toNewVersion: Long, success: Boolean, deviceId: String?, callback: (success: Boolean) -> Unit) {
        // deviceId is neither checked nor used here; the callback receives the combined result.
        Logger.i("completed running upgrade migration: $name, success: $success")
        callback(success)
    }
}
