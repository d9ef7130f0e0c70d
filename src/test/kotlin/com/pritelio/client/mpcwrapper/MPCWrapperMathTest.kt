package com.pritelio.client.mpcwrapper

import com.google.gson.Gson
import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.preferences.base.toHexString
import com.simple.ncw.example.FlutterSide
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.spongycastle.asn1.ASN1Encodable
import org.spongycastle.asn1.ASN1Integer
import org.spongycastle.asn1.DERSequence
import org.spongycastle.jce.ECNamedCurveTable
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.jce.spec.ECPublicKeySpec
import stubs.mpc.MpcMath

@RunWith(RobolectricTestRunner::class)
class MPCWrapperMathTest {
    private val gson = Gson()
    private val wrapper get() = MPCWrapper.instance

    @Before
    fun registerProvider() {
        FlutterSide(RuntimeEnvironment.getApplication())
    }

    @Test
    fun derivesTheBip44KeyOfAPublishedVector() {
        // BIP32 root of the BIP39 seed "abandon … about"; e284… is its published m/44'/0'/0'/0/0 key.
        val xprv = "xprv9s21ZrQH143K3GJpoapnV8SFfukcVBSfeCficPSGfubmSFDxo1kuHnLisriDvSnRRuL2Qrg5ggqHKNVpxR86QEC8w35uxmGoggxtQTPvfUu"
        val decoded = wrapper.getDecodedExtendedPrivateKey(xprv)!!
        val privateKey = decoded["privateKey"] as ByteArray
        val chainCode = decoded["chainCode"] as ByteArray
        val algorithm = decoded["algorithm"] as Int
        assertEquals(xprv, wrapper.getEncodedExtendedPrivateKey(privateKey, chainCode, algorithm))
        assertEquals(
            "e284129cc0922579a535bbf4d1a3b25773090d28c909bc0fed73b5e0222cc372",
            wrapper.getDerivedAssetKey(privateKey, chainCode, algorithm, Bip44DerivationParams(0, 0))!!.toHexString()
        )
    }

    /** Device "1" (the native stand-in) and co-signer "2" make a key, recover it whole and sign with it along a path. */
    @Test
    fun jointKeysRecoverToTheSetupKeyAndSignaturesVerify() {
        for (alg in listOf(MpcMath.ECDSA, MpcMath.EDDSA)) {
            val bridge = MemoryBridge()
            val device = MPCWrapper(bridge)
            val c = MpcMath.Setup(alg, "key", "2")
            val last = (device.generateSetupCommitments("key", "T", arrayOf("1", "2"), 1, 0, alg) to c.commitments())
                .next<CMPCommitments>({ device.storeSetupCommitments("key", it) }, c::decommitments)
                .next<CMPDecommitments>({ device.generateSetupProofs("key", it) }, c::proofs)
                .next<CMPProofs>({ device.verifySetupProofs("key", it) }, c::largeFactorsProofs)
            val publicKey = c.publicKey(relay(last.first, "1"))!!
            assertEquals(MpcMath.hex(publicKey), device.createCMPSecret("key", relay(last.second, "2"))!!["publicKey"])

            val full = wrapper.getRecoveredAdditiveMpcKey(alg, bridge.data["main-key"]!!, arrayOf(MpcMath.ser(c.x)))!!
            assertEquals(MpcMath.hex(publicKey), (full["publicKey"] as ByteArray).toHexString())

            val chainCode = MpcMath.bytes(32)
            val path = listOf(44, 60, 0, 0, 7)
            val message = MpcMath.sha256("tx".toByteArray())
            val keys = MpcMath.signingKeys(alg, "2", listOf("1", "2"), c.x, publicKey, chainCode, listOf(path), 1)
            val start = device.generateSignatureCommitment("key", "tx", "{}", arrayOf(message), chainCode, arrayOf(path.toTypedArray()), arrayOf("1", "2"), alg == MpcMath.ECDSA, alg == MpcMath.EDDSA)
            val signed = if (alg == MpcMath.ECDSA) {
                val sc = MpcMath.Ecdsa("key", "tx", "2", keys, listOf(message))
                (start to sc.start())
                    .next<CMPMTARequests>({ device.onCMPMTAMessage("tx", it) }, sc::mtaResponses)
                    .next<CMPMTAResponses>({ device.onCMPMTAMessageReply("tx", it) }, sc::deltas)
                    .next<CMPDeltas>({ device.getSis("tx", it) }, sc::sis)
                    .next<CMPGetSignature>({ device.getCMPSignature("tx", it) }, sc::signatures)
            } else {
                val sc = MpcMath.Eddsa("key", "tx", keys, listOf(message))
                (start to sc.start())
                    .next<MPCEDDSACommitment>({ device.storeEddsaSignatureCommitments("tx", it, 6) }, sc::decommitments)
                    .next<MPCEDDSADecommitments>({ device.onRBroadcast("tx", it) }, sc::sis)
                    .next<MPCEDDSASi>({ device.onSBroadcast("tx", it) }, sc::signatures)
            }
            assertEquals(signed.first, signed.second)
            @Suppress("UNCHECKED_CAST")
            val signature = (signed.first!!["signatures"] as List<Map<String, Any>>).single()
            val (r, s) = listOf("r", "s").map { MpcMath.unhex(signature[it] as String) }
            // The key that standard BIP32 derivation of the recovered private key gives.
            val child = MpcMath.mul(alg, MpcMath.deriveKey(alg, BigInteger(1, full["privateKey"] as ByteArray), chainCode, path.map { it.toLong() }))
            assertTrue("algorithm $alg", verify(alg, child, message, r, s))
        }
    }

    private fun verify(alg: Int, publicKey: ByteArray, message: ByteArray, r: ByteArray, s: ByteArray): Boolean = if (alg == MpcMath.EDDSA) {
        Signature.getInstance("Ed25519").run {
            initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(MpcMath.unhex("302a300506032b6570032100") + publicKey)))
            update(message)
            verify(r + s)
        }
    } else {
        val provider = BouncyCastleProvider()
        val curve = ECNamedCurveTable.getParameterSpec("secp256k1")
        Signature.getInstance("NONEwithECDSA", provider).run {
            initVerify(KeyFactory.getInstance("EC", provider).generatePublic(ECPublicKeySpec(curve.curve.decodePoint(publicKey), curve)))
            update(message)
            verify(DERSequence(arrayOf<ASN1Encodable>(ASN1Integer(BigInteger(1, r)), ASN1Integer(BigInteger(1, s)))).encoded)
        }
    }

    /** The device's storage, as the SDK's bridge keeps it. */
    private class MemoryBridge : NativeBridge by NativeBridge.createEmptyNativeBridge() {
        val data = HashMap<String, ByteArray>()
        override val playerId = 1L
        override fun storeData(namespace: String, key: String, data: ByteArray) = this.data.put("$namespace-$key", data).let { true }
        override fun loadData(namespace: String, key: String) = data["$namespace-$key"]
    }

    /** A player's message as its peer's native receives it: the model, keyId set to the sender. */
    private inline fun <reified T> relay(message: Map<String, Any?>?, sender: String): Array<T> =
        arrayOf(gson.fromJson(gson.toJsonTree(message!!).asJsonObject.apply { addProperty("keyid", sender) }, T::class.java))

    /** One round: device "1" gets the co-signer's message (second), the co-signer "2" the device's (first). */
    private inline fun <reified T> Pair<Map<String, Any?>?, Map<String, Any?>?>.next(
        device: (Array<T>) -> Map<String, Any?>?,
        cosigner: (Array<T>) -> Map<String, Any?>?
    ) = device(relay(second, "2")) to cosigner(relay(first, "1"))
}
