/*
 * Feeds MPCSigner a hand-built CMP_ADD_USER message and checks three things: its signed reply, its
 * refusal of a mismatched threshold, and which message types may be read without a signature. The
 * message is a three-part dot-joined token with an empty signature part, and its one approver
 * entry carries the shares JSON. Signing and verification go through the fixed providers below.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.Gson
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.KeyedVerificationProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.core.storage.signature.SignatureResult
import com.pritelio.sdk.bl.core.storage.signature.SignedResult
import java.security.Provider
import java.security.Security
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.spongycastle.jce.provider.BouncyCastleProvider

/**
 * MPCSigner on the native stand-in, with a signer that signs everything as 0102 and player
 * certificates that verify every message.
 */
@RunWith(RobolectricTestRunner::class)
class MPCSignerTest {
    // Player id 0, the one the wrapper's empty bridge gives the native side.
    private val deviceId = "00000000-0000-4000-8000-000000000001"

    /**
     * The suspending sign returns bytes 1 and 2, which show up as the hex signature "0102". The
     * callback sign never calls its listener, and verify accepts any data.
     */
    private val signatureProvider = object : KeyedSignatureProvider {
        override fun canSign() = true
        override fun canVerify() = true
        override val publicKey: String? = null
        override fun verify(data: ByteArray, signatureData: ByteArray) = true
        override fun sign(toBeSigned: ByteArray, resultListener: SignatureResult) = Unit
        override suspend fun sign(toBeSigned: ByteArray) = SignedResult(byteArrayOf(1, 2))
    }

    /**
     * Every player id gets the same accept-all verifier, and there is no cloud cosigner
     * certificate.
     */
    private val certificates = object : CertificateRepository {
        override suspend fun playerMessageVerifier(playerId: String): KeyedVerificationProvider = signatureProvider
        override suspend fun getCloudCosignerPlayerCertificate(): KeyedVerificationProvider? = null
    }

    @Before
    fun registerBC() {
        // Registers the spongycastle provider under "BC" once per JVM, as in the client tests.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(object : Provider("BC", 1.0, "spongycastle") {
                init { putAll(BouncyCastleProvider()) }
            })
        }
    }

    /** An unsigned CMP_ADD_USER for the new key, with one approver message holding [shares]. */
    private fun addUserMessage(shares: CMPShares): MPCMessage {
        // Each token part is encoded as base64url without padding.
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val inner = mapOf("payload" to Gson().toJson(shares), "sig" to "00", "version" to 6, "cosignerVersion" to 6)
        val payload = mapOf(
            "type" to "CMP_ADD_USER", "phase" to "CMP_ADD_USER", "transaction" to "new-key",
            "t" to 1, "ttl" to 60, "algorithm" to SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.index,
            "messages" to mapOf("777" to inner)
        )
        // The token is a header, a payload and an empty signature part, so it carries no signature
        // at all.
        val raw = part("""{"alg":"none"}""") + "." + part(Gson().toJson(mapOf("payload" to payload))) + "."
        // CMP_ADD_USER as the message type lets the unsigned token be read, as the second test
        // shows.
        return MPCMessage("m1", raw, 0, MessageType.CMP_ADD_USER, "SETUP_TYPES")
    }

    /**
     * t must equal the message's t of 1; the test that passes 2 expects a rejection.
     */
    private fun shares(t: Long) = CMPShares(
        algorithm = SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.cppAlgorithmIndex,
        publicKey = "02" + "11".repeat(32), shares = hashMapOf("0" to "05"), t = t, ttl = 60
    )

    private fun signer() = MPCSigner(RuntimeEnvironment.getApplication(), deviceId, MPCWrapper(), signatureProvider, certificates)

    @Test
    fun addUserAnswersSignedWithTheFirstSetupRoundOfTheNewKey() {
        val response = runBlocking { signer().cmpAddUser(addUserMessage(shares(1))) }!!.payload

        // The reply moves to the setup commitments phase, echoes the transaction and carries the
        // suspending sign's bytes as hex.
        assertEquals(Phase.STORE_CMP_SETUP_COMMITMENTS, response.phase)
        assertEquals("new-key", response.transaction)
        assertEquals("0", response.playerId)
        assertEquals("0102", response.signature)
    }

    @Test
    fun anUnsignedMessageIsReadOnlyUnderATypeExemptFromVerification() {
        val unsigned = addUserMessage(shares(1))

        assertNotNull(unsigned.payload)
        // The copy differs only in messageType; as MPC_START_ADD_DEVICE, the same unsigned token
        // yields no payload.
        assertNull(unsigned.copy(messageType = MessageType.MPC_START_ADD_DEVICE).payload)
    }

    @Test
    fun addUserRejectsSharesOfAnotherThreshold() {
        // runBlocking rethrows the signer's InvalidData so that assertThrows can catch it.
        val error = assertThrows(InvalidData::class.java) { runBlocking { signer().cmpAddUser(addUserMessage(shares(2))) } }

        assertEquals(InternalErrorCodes.CMP_ADD_USER_UNEXPECTED_SHARES_T, error.code)
    }
}
