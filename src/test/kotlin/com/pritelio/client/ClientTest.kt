/*
 * Exercises the client's password-encrypted preferences and its certificate checks under
 * Robolectric. Each preference test writes through one object and reads back, checking the results
 * and error codes for right, wrong and missing passwords or entries. One test also checks that the
 * serializable wrapper's suspending read yields its thread. The certificate test builds a small CA
 * with spongycastle and checks which certificates the verifier accepts. registerBC runs before
 * every test and registers the provider at most once per JVM.
 */
package com.pritelio.client

import android.content.Context
import com.pritelio.client.mpcwrapper.CertificateVerifierWrapper
import com.pritelio.client.mpcwrapper.toCertificate
import com.pritelio.client.mpcwrapper.toSelfSignedCertificate
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.json.PreferenceFactory
import com.pritelio.client.preferences.base.json.SerializablePasswordCryptoPreference
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.preferences.JsonSerializer
import com.pritelio.client.preferences.preferences.MemoryPasswordCryptoPreference
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Provider
import java.security.Security
import java.util.Date
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder

@RunWith(RobolectricTestRunner::class)
class ClientTest {

    @Before
    fun registerBC() {
        // Android has a provider named "BC"; here spongycastle stands in under that name.
        if (Security.getProvider("BC") == null) {
            // putAll copies every algorithm entry of the spongycastle provider, so lookups by the
            // name "BC" reach its implementations.
            Security.addProvider(object : Provider("BC", 1.0, "spongycastle") {
                init { putAll(BouncyCastleProvider()) }
            })
        }
    }

    /**
     * Gives a fresh 2048-bit RSA pair on each call, so the CA and the leaf never share a key.
     */
    private fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    @Test
    fun passwordCryptoPreferenceRoundTripsOnlyWithTheRightPassword() {
        val pref = MemoryPasswordCryptoPreference(RuntimeEnvironment.getApplication(), "group", "mpcKey")
        val secret = "share".toByteArray()

        pref.set(secret, "key1", "pass".toCharArray(), ByteArray(8) { 1 }, null)

        // The right password returns the exact stored bytes. A wrong one comes back as
        // WrongPassword in error rather than as an exception.
        assertArrayEquals(secret, pref.value("key1", "pass".toCharArray()).result)
        assertEquals(PasswordError.WrongPassword, pref.value("key1", "wrong".toCharArray()).error)
    }

    @Test
    fun passwordCryptoPreferenceReportsAKeyIdWithNothingStoredAsMissing() {
        val context = RuntimeEnvironment.getApplication()
        var wrongPasswords = 0
        val local = PasswordCryptoPreference(context, "group", "local") { wrongPasswords++ }
        val pass = "pass".toCharArray()

        val missing = local.value("key1", pass)
        assertNull(missing.result)
        assertEquals(PasswordError.CantRetrievePasswordEncryptedPart, missing.error)
        // The counter passed to the constructor stays 0, so a missing entry is not counted as a
        // wrong password.
        assertEquals(0, wrongPasswords)

        // A source in another group holds nothing for the keyId, so nothing is copied over.
        val source = PasswordCryptoPreference(context, "other", "source") {}
        local.set("share".toByteArray(), "key2", pass, ByteArray(8) { 2 }, null)
        assertNull(source.encryptedValue("key2"))
        // Copying from a source that holds nothing under key2 leaves the local value readable with
        // the same password.
        local.setEncryptedValue("key2", source)
        assertArrayEquals("share".toByteArray(), local.value("key2", pass).result)
    }

    @Test
    fun passwordPreferencesReportASuccessfulSyncWriteWithoutError() {
        val pref = MemoryPasswordCryptoPreference(RuntimeEnvironment.getApplication(), "group", "mpcKey")

        val written = runBlocking { pref.setSync("share".toByteArray(), "key1", "pass".toCharArray()) }

        // setSync reports success as result true with no error.
        assertEquals(true, written.result)
        assertNull(written.error)
    }

    @Test
    fun serializablePasswordPreferenceKeepsNonAsciiTextAndReadsWithoutBlockingTheCaller() {
        val factory = object : PreferenceFactory {
            override fun getPreference(context: Context, group: String, key: String): PasswordCryptoPreference =
                MemoryPasswordCryptoPreference(context, group, key)
        }
        val pref = SerializablePasswordCryptoPreference(
            RuntimeEnvironment.getApplication(), "group", JsonSerializer<String>(String::class.java), factory, "name", ""
        )
        val pass = "pass".toCharArray()
        // The accented letters check that the JSON serializer and the encryption keep non-ASCII
        // characters intact.
        pref.set("Café Zoë", "key1", pass)
        assertEquals("Café Zoë", pref.value("key1", pass).result)

        // One thread, as the main one, runs both coroutines: the second runs while the first waits
        // for its read.
        val order = mutableListOf<String>()
        // use closes the single-thread dispatcher and its executor when the block ends.
        Executors.newSingleThreadExecutor().asCoroutineDispatcher().use { main ->
            runBlocking(main) {
                val read = async { pref.valueSync("key1", pass).also { order.add("read") } }
                async { order.add("other") }.await()
                assertEquals("Café Zoë", read.await().result)
            }
        }
        // If valueSync finished without suspending, the read coroutine, which was started first,
        // would have logged read before other.
        assertEquals(listOf("other", "read"), order)
    }

    @Test
    fun caVerificationAcceptsOnlyCertificatesTheCaIssued() {
        val caPair = rsa()
        val ca = caPair.toSelfSignedCertificate("Test CA", "SHA256withRSAEncryption")!!
        val leafPair = rsa()
        val now = System.currentTimeMillis()
        // The certificate is issued by CN=Test CA with serial 10, is valid from one second ago for
        // one day (86,400,000 ms), and is signed with the CA's private key.
        val issued = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(
                X500Name("CN=Test CA"), BigInteger.TEN, Date(now - 1000), Date(now + 86_400_000),
                X500Name("CN=player-1"), leafPair.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").setProvider(BouncyCastleProvider()).build(caPair.private))
        ).encoded.toCertificate()
        // It has the same subject and public key as the issued certificate but is self-signed, so
        // only the issuer's signature tells the two apart.
        val other = leafPair.toSelfSignedCertificate("player-1", "SHA256withRSAEncryption")!!.encoded.toCertificate()

        val verifier = CertificateVerifierWrapper().apply { initialize(ca.encoded.toCertificate()) }
        assertTrue(verifier.verifyCA(issued))
        assertFalse(verifier.verifyCA(other))
        assertEquals("player-1", verifier.getCn(issued))
        // A verifier initialized from an empty string does not accept even the issued certificate.
        assertFalse(CertificateVerifierWrapper().apply { initialize("") }.verifyCA(issued))
    }
}
