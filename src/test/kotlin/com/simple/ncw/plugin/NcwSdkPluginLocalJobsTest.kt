/*
 * Drives the flutter_ncw method channel through FlutterSide.call, whose reply carries a value, an
 * error code or a not-implemented flag. The jobs covered exchange no MPC messages: initialize and
 * status queries, id and passphrase generation, and BIP44 key derivation from an extended private
 * key. Each test instance uses a random device id, so the first initialize for it succeeds.
 */
package com.simple.ncw.plugin

import com.pritelio.sdk.Pritelio
import com.scottyab.rootbeer.RootBeer
import com.simple.ncw.example.FlutterSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** The plugin's jobs that need no MPC round, run as the example runs them. */
@RunWith(RobolectricTestRunner::class)
class NcwSdkPluginLocalJobsTest {
    private val flutter = FlutterSide(RuntimeEnvironment.getApplication())
    private val deviceId = UUID.randomUUID().toString()

    /**
     * env and logLevel go nested under pritelioOptions; the defaults give a valid call.
     */
    private fun initialize(deviceId: String, env: String = "SANDBOX", logLevel: String = "INFO") =
        flutter.call("flutter_ncw", "initialize", mapOf("deviceId" to deviceId, "pritelioOptions" to mapOf("env" to env, "logLevel" to logLevel)))

    @Test
    fun initializeOnceAndReportStatus() {
        assertEquals(true, initialize(deviceId).value)
        assertEquals("""{"deviceStatus":"INITIALIZED","error":null}""", flutter.call("flutter_ncw", "getCurrentStatus", mapOf("deviceId" to deviceId)).value)
        // A freshly initialized device has no keys, so the status list is empty.
        assertEquals(emptyList<String>(), flutter.call("flutter_ncw", "getKeysStatus", mapOf("deviceId" to deviceId)).value)
        // An unknown transaction id gives null rather than an error.
        assertNull(Pritelio.getInstance(deviceId).getTransactionSignatureStatus("unknown"))
        // The served RootBeer's checks answer for this device.
        assertEquals(RootBeer(RuntimeEnvironment.getApplication()).isRooted, Pritelio.isDeviceRooted(RuntimeEnvironment.getApplication()))
        // A second initialize of the same id is refused. The bad env and log level are each tried
        // with a fresh id, so only the bad option can cause the error.
        assertEquals("error", initialize(deviceId).errorCode)
        assertEquals("error", initialize("").errorCode)
        assertEquals("error", initialize(UUID.randomUUID().toString(), env = "MARS").errorCode)
        assertEquals("error", initialize(UUID.randomUUID().toString(), logLevel = "LOUD").errorCode)
        // A method the plugin does not handle is reported as not implemented.
        assertTrue(flutter.call("flutter_ncw", "signMessage").notImplemented)
    }

    @Test
    fun idsAndPassphrases() {
        // Two device ids and a passphrase id; UUID.fromString throws unless each is a UUID, and a
        // set size of 3 means no two are equal.
        val ids = List(2) { flutter.call("flutter_ncw", "generateDeviceId").value as String } +
            flutter.call("flutter_ncw", "generatePassphraseId").value as String
        ids.forEach { UUID.fromString(it) }
        assertEquals(3, ids.toSet().size)
        val passphrases = List(2) { flutter.call("flutter_ncw", "generateRandomPassphrase").value as String }
        // Passphrases use only digits 1-9 and letters without 0, I, O and l, at least 16
        // characters long, and two calls must differ.
        assertTrue(passphrases.all { it.matches(Regex("[1-9A-HJ-NP-Za-km-z]{16,}")) })
        assertNotEquals(passphrases[0], passphrases[1])
        val physicalId = flutter.call("flutter_ncw", "getPhysicalDeviceId").value
        // A second FlutterSide must report the same physical device id.
        assertEquals(physicalId, FlutterSide(RuntimeEnvironment.getApplication()).call("flutter_ncw", "getPhysicalDeviceId").value)
    }

    @Test
    fun deriveAssetKeyAlongTheBip44Path() {
        initialize(deviceId)
        // The root key of BIP39's "abandon … about" seed; m/44'/0'/0'/0/0 is a published vector.
        val xprv = "xprv9s21ZrQH143K3GJpoapnV8SFfukcVBSfeCficPSGfubmSFDxo1kuHnLisriDvSnRRuL2Qrg5ggqHKNVpxR86QEC8w35uxmGoggxtQTPvfUu"
        // Every path part is passed as a string; only the index varies here.
        fun derive(index: String) = flutter.call("flutter_ncw", "deriveAssetKey", mapOf("deviceId" to deviceId, "extendedPrivateKey" to xprv,
            "bip44DerivationParams" to mapOf("coinType" to "0", "account" to "0", "change" to "0", "index" to index)))
        assertTrue((derive("0").value as String).contains("e284129cc0922579a535bbf4d1a3b25773090d28c909bc0fed73b5e0222cc372"))
        assertNotEquals(derive("0").value, derive("1").value)
        // A non-numeric index is rejected with the error code.
        assertEquals("error", derive("x").errorCode)
    }
}
