/*
 * Drives backupKeys and recoverKeys through the flutter_ncw channel of an in-process Flutter side
 * and checks what the server side ends up holding. Each test starts from the @Before step. That
 * step initializes the SDK for the random deviceId and generates an ECDSA and an EdDSA key, whose
 * ids fill keyIds. Recovery gets the passphrase through the Flutter side's resolvePassphrase call.
 * The open helper decrypts a backed-up key the way the recovery does, so tests can check or
 * rewrite the ciphertext the server holds.
 */
package com.simple.ncw.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritelio.client.preferences.preferences.MemoryPasswordCryptoPreference
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.welcome.OnboardingParameters
import com.simple.ncw.example.FlutterSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** backupKeys and recoverKeys through the plugin, with the server stand-in, and the backup's encryption they rest on. */
@RunWith(RobolectricTestRunner::class)
class BackupRecoverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flutter = FlutterSide(app)
    /**
     * JUnit makes a new instance for each test, so every test gets its own FlutterSide and a fresh
     * deviceId, and no keys carry over between tests.
     */
    private val deviceId = UUID.randomUUID().toString()
    private lateinit var keyIds: Set<String>

    /**
     * Every call sends deviceId. Later pairs in mapOf win, so an argument named deviceId would
     * replace it.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) =
        flutter.call("flutter_ncw", method, mapOf("deviceId" to deviceId, *args), 90_000)

    /**
     * The defaults are the passphrase and id that the recovery tests later give back through the
     * Flutter side, so changing one here breaks them.
     */
    private fun backup(passphrase: String = "secret words", passphraseId: String = "pp-1") =
        call("backupKeys", "passphrase" to passphrase, "passphraseId" to passphraseId)

    /** keyId to the status member of the JSON strings of a reply. */
    private fun statuses(reply: FlutterSide.Reply, member: String): Map<String, String> = (reply.value as List<*>)
        .map { JsonParser.parseString(it as String).asJsonObject }.associate { it["keyId"].asString to it[member].asString }

    /**
     * Reads the server's stored backup for this device. The tests use its passphraseId and keys
     * members, and each key holds an encryptedKeys array.
     */
    private fun serverBackup() = flutter.backend.command("backup", mapOf("deviceId" to deviceId)) as JsonObject

    @Before
    fun keys() {
        call("initialize", "pritelioOptions" to mapOf("env" to "SANDBOX"))
        // keyIds comes from the plugin's reply, not from the server, so the backup and recovery
        // asserts compare against what the plugin reported.
        keyIds = statuses(call("generateMpcKeys", "algorithms" to listOf("MPC_ECDSA_SECP256K1", "MPC_EDDSA_ED25519")), "keyStatus").keys
    }

    @Test
    fun backupSendsEachKeyEncryptedAndRefusesEmptyArgumentsAndASecondRun() {
        var first: FlutterSide.Reply? = null
        // The first backup is sent without waiting, so the second, blocking call overlaps it and
        // is turned away. runUntil then waits for the first reply.
        flutter.send("flutter_ncw", "backupKeys", mapOf("deviceId" to deviceId, "passphrase" to "secret words", "passphraseId" to "pp-1")) { first = it }
        assertEquals("backupKeys has already started", backup().errorMessage)
        assertTrue(flutter.runUntil(30_000) { first != null })

        assertEquals(keyIds.associateWith { "SUCCESS" }, statuses(first!!, "keyBackupStatus"))
        assertEquals("pp-1", serverBackup()["passphraseId"].asString)
        assertEquals(keyIds, serverBackup()["keys"].asJsonArray.map { it.asJsonObject["keyId"].asString }.toSet())
        // An empty passphrase or an empty passphraseId each gives the error code "error".
        assertEquals("error", backup(passphrase = "").errorCode)
        assertEquals("error", backup(passphraseId = "").errorCode)
    }

    @Test
    fun aBackupOfChosenKeysTakesOnlyThoseFromTheKeysInMemory() {
        val algorithm = SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.index
        val parameters = OnboardingParameters.instance
        // Puts keys built from keyIds with the CMP ECDSA algorithm index straight into the shared
        // OnboardingParameters instance under this deviceId, bypassing the plugin.
        parameters.setBackUpPair(app, deviceId, ArrayList(keyIds.map { MPCKey(it, ByteArray(36) { 1 }, null, algorithm) }))

        val info = runBlocking { parameters.getBackupInfo(app, deviceId, ExistingKeysKeychainItemProvider(), hashSetOf(keyIds.first())) }
        // Cleared before asserting, so the pair set above does not stay on the shared instance if
        // the assert fails.
        parameters.resetBackUpPair(deviceId)

        // Asking for only the first key id yields one backup entry, whose transaction field holds
        // that id.
        assertEquals(listOf(keyIds.first()), info.result!!.map { it.transaction })
    }

    @Test
    fun recoveryAfterTheKeyStorageIsEmptiedRestoresTheKeysOnlyWithTheRightPassphrase() {
        backup()
        // A copy taken before the storage is cleared, to compare with the restored storage at the
        // end.
        val stored = HashMap(flutter.keyStorage)
        flutter.call("host", "clearKeyStorage")
        // With the wrong passphrase under pp-1, every key reports ERROR and the storage stays
        // empty.
        flutter.passphrases["pp-1"] = "wrong words"

        assertEquals(keyIds.associateWith { "ERROR" }, statuses(call("recoverKeys"), "keyRecoveryStatus"))
        assertTrue(flutter.keyStorage.isEmpty())

        flutter.call("host", "passphrase", mapOf("passphraseId" to "pp-1", "passphrase" to "secret words"))
        assertEquals(keyIds.associateWith { "SUCCESS" }, statuses(call("recoverKeys"), "keyRecoveryStatus"))
        // The last resolvePassphrase request carried only the deviceId and the passphraseId, never
        // the passphrase itself.
        assertEquals(mapOf("deviceId" to deviceId, "passphraseId" to "pp-1"), flutter.calls.last { it.first == "resolvePassphrase" }.second)
        assertEquals(stored, HashMap(flutter.keyStorage))
        assertEquals(keyIds.associateWith { "READY" }, statuses(call("getKeysStatus"), "keyStatus"))
    }

    /** As the recovery reads a backed-up key: its ciphertext and iv, salted with the deviceId, opened with a passphrase. */
    private fun open(key: JsonObject, passphrase: String, salt: String = deviceId) =
        MemoryPasswordCryptoPreference(app, "test", "mpcKey").run {
            // A fresh preference holds the ciphertext under k, salted with the deviceId bytes.
            // value then decrypts it with the passphrase, and its result is what callers compare.
            setEncryptedValue(key["encryptedKey"].asString.fromHexString(), "k", salt.toByteArray(), key["iv"].asString.fromHexString())
            value("k", passphrase.toCharArray())
        }

    @Test
    fun aBackedUpKeyWithoutItsAlgorithmPrefixIsRecovered() {
        backup()
        // Each key as the backup holds a key without its CMP data: the key alone, its algorithm prefix stripped.
        for (key in serverBackup()["keys"].asJsonArray.map { it.asJsonObject["encryptedKeys"].asJsonArray.single().asJsonObject }) {
            // The decrypted bytes are JSON read as ISO-8859-1, and its key member is the hex of
            // the key with its algorithm prefix.
            val cmp = JsonParser.parseString(String(open(key, "secret words").result!!, Charsets.ISO_8859_1)).asJsonObject
            MemoryPasswordCryptoPreference(app, "test", "mpcKey").run {
                set(SignatureAlgorithm.stripPrefixIfNeeded(cmp["key"].asString.fromHexString()), "k", "secret words".toCharArray(), deviceId.toByteArray(), key["iv"].asString.fromHexString())
                key.addProperty("encryptedKey", encryptedValue("k")!!.toHexString())
            }
        }
        flutter.call("host", "clearKeyStorage")
        flutter.call("host", "passphrase", mapOf("passphraseId" to "pp-1", "passphrase" to "secret words"))

        assertEquals(keyIds.associateWith { "SUCCESS" }, statuses(call("recoverKeys"), "keyRecoveryStatus"))
    }

    @Test
    fun theBackupOpensOnlyWithItsPassphraseAndDeviceIdAndTheServerHoldsNoPlainKey() {
        backup()
        for (key in serverBackup()["keys"].asJsonArray.map { it.asJsonObject }) {
            val encrypted = key["encryptedKeys"].asJsonArray.single().asJsonObject
            val plain = open(encrypted, "secret words").result
            assertNotNull(plain)
            // The plain key's hex, in any letter case, appears nowhere in the server's JSON for
            // that key.
            assertFalse(key.toString().contains(plain!!.toHexString(), ignoreCase = true))
            // A wrong passphrase or a different salt must give null or other bytes; the == true
            // comparison counts a null result as a pass.
            assertFalse(open(encrypted, "wrong words").result?.contentEquals(plain) == true)
            assertFalse(open(encrypted, "secret words", UUID.randomUUID().toString()).result?.contentEquals(plain) == true)
        }
    }
}
