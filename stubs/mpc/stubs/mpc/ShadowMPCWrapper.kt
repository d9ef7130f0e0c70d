// Stand-in for the MPC native library libmpc_wrapper: a Robolectric shadow of MPCWrapper's external functions.
package stubs.mpc

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.mpcwrapper.fromPrivateKeyPem
import com.pritelio.client.mpcwrapper.toPrivateKey
import com.pritelio.logger.Logger
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.openssl.jcajce.JcaPEMWriter
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import stubs.mpc.MpcMath.hex
import stubs.mpc.MpcMath.ser
import stubs.mpc.MpcMath.unhex

/**
 * The device side of the MPC rounds with [MpcMath]. Sessions live in the wrapper, by key id (setup)
 * or transaction id (signing). A new key is stored through the bridge (storeData KeyInfo: tenant
 * id, MetaData: [buildMetaData] JSON with the public key, AuxiliaryKeys, Main: [MpcMath.keyShare]),
 * and createCMPSecret answers {"keyId", "publicKey" (hex), "algorithm"}. Signing loads Main and
 * MetaData of the key. Algorithms are the native indexes.
 */
@Implements(MPCWrapper::class)
class ShadowMPCWrapper {
    @RealObject
    private lateinit var real: MPCWrapper
    private var me = ""
    private val sessions = ConcurrentHashMap<String, Any>()

    private class KeySetup(val setup: MpcMath.Setup, val t: Long, val tenantId: String)

    @Implementation
    fun initialize(playerId: Long, tenantId: String, logger: Logger) {
        me = playerId.toString()
    }

    @Implementation
    fun initializeForTests(playerId: String, tenantId: String, logger: Logger) {
        me = playerId
    }

    @Implementation
    fun destroy() = sessions.clear()

    @Implementation
    fun cancelKeyCreation(tenantId: String) {
        sessions.remove(tenantId)
    }

    @Implementation
    fun cancelSigning(transaction: String) {
        sessions.remove(transaction)
    }

    @Implementation
    fun cancelMPCKeyToCMPUpgrade(keyId: String) {
        sessions.remove(keyId)
    }

    @Implementation
    fun getCosignerId(playerId: String): String = playerId

    @Implementation
    fun isMobilePlayerId(playerId: String): Boolean = playerId.toLongOrNull()?.let { it in 0 until (1L shl 48) } == true

    @Implementation
    fun buildMetaData(publicKey: ByteArray, t: Int, n: Int, playerIds: Array<String>, algorithm: Int): ByteArray? =
        Gson().toJson(mapOf("publicKey" to hex(publicKey), "t" to t, "n" to n, "players" to playerIds, "algorithm" to algorithm)).toByteArray()

    private fun publicKey(keyId: String, alg: Int): ByteArray? = real.loadData("metadata", keyId)?.let {
        unhex(JsonParser.parseString(String(it)).asJsonObject["publicKey"].asString).copyOf(if (alg == MpcMath.EDDSA) 32 else 33)
    }

    @Implementation
    fun csr_request(playerId: String, key: String): String {
        val privateKey = key.fromPrivateKeyPem().toPrivateKey() as RSAPrivateCrtKey
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(privateKey.modulus, privateKey.publicExponent))
        val csr = JcaPKCS10CertificationRequestBuilder(X500Name("CN=$playerId"), publicKey).build(JcaContentSignerBuilder("SHA256withRSA").build(privateKey))
        return StringWriter().also { JcaPEMWriter(it).use { w -> w.writeObject(csr) } }.toString()
    }

    // Key setup

    private fun start(keyId: String, t: Long, tenantId: String, setup: MpcMath.Setup) =
        setup.commitments().also { sessions[keyId] = KeySetup(setup, t, tenantId) }

    private fun setup(keyId: String) = (sessions[keyId] as? KeySetup)?.setup

    @Implementation
    fun generateSetupCommitments(keyId: String, tenantId: String, playerIds: Array<String>, t: Long, ttl: Long, algorithm: Int): HashMap<String, Any?>? =
        start(keyId, t, tenantId, MpcMath.Setup(algorithm, keyId, me))

    @Implementation
    fun storeSetupCommitments(transaction: String, commitments: Array<CMPCommitments>): HashMap<String, Any?>? =
        setup(transaction)?.decommitments(commitments)

    @Implementation
    fun generateSetupProofs(transaction: String, decommitments: Array<CMPDecommitments>): HashMap<String, Any?>? =
        setup(transaction)?.proofs(decommitments)

    @Implementation
    fun verifySetupProofs(transaction: String, proofs: Array<CMPProofs>): HashMap<String, Any?>? =
        setup(transaction)?.largeFactorsProofs(proofs)

    @Implementation
    fun createCMPSecret(transaction: String, proofs: Array<CMPLargeFactorsProofs>): HashMap<String, Any?>? {
        val key = sessions.remove(transaction) as? KeySetup ?: return null
        val setup = key.setup
        val publicKey = setup.publicKey(proofs) ?: return null
        val players = setup.players.toTypedArray()
        val stored = real.storeData("key_info", transaction, key.tenantId.toByteArray()) &&
            real.storeData("metadata", transaction, buildMetaData(publicKey, key.t.toInt(), players.size, players, setup.alg)!!) &&
            real.storeData("auxiliary_keys", transaction, setup.aux) &&
            real.storeData("main", transaction, MpcMath.keyShare(setup.alg, setup.x))
        return if (stored) hashMapOf("keyId" to transaction, "publicKey" to hex(publicKey), "algorithm" to setup.alg) else null
    }

    // Add device

    @Implementation
    fun addDeviceRequest(keyId: String, newKeyId: String, tenantId: String, playerIds: Array<String>, t: Long, ttl: Long, algorithm: Int, algorithmIndex: Int): HashMap<String, Any?>? {
        val share = real.loadData("main", keyId) ?: return null
        val publicKey = publicKey(keyId, algorithm) ?: return null
        val shares = MpcMath.split(algorithm, MpcMath.share(share), playerIds.filter { it != me })
        return hashMapOf("keyid" to newKeyId, "algorithm" to algorithm, "public_key" to hex(publicKey), "shares" to HashMap(shares.mapValues { hex(ser(it.value)) }), "t" to t, "ttl" to ttl)
    }

    @Implementation
    fun cmpAddUser(transaction: String, tenantId: String, shares: Array<CMPShares>, t: Long, ttl: Long, algorithm: Int): HashMap<String, Any?>? {
        val publicKey = shares.map { it.publicKey }.distinct().singleOrNull() ?: return null
        val x = shares.sumOf { MpcMath.num(unhex(it.shares[me] ?: return null)) }.mod(MpcMath.order(algorithm))
        return start(transaction, t, tenantId, MpcMath.Setup(algorithm, transaction, me, x, publicKey))
    }

    // Signing

    @Implementation
    fun generateSignatureCommitment(
        keyId: String,
        txId: String,
        metaDataJson: String,
        payloads: Array<ByteArray>,
        chainCode: ByteArray,
        path: Array<Array<Int>>,
        playerIds: Array<String>,
        isCMPOnline: Boolean,
        isEEDSA: Boolean
    ): HashMap<String, Any?>? {
        val alg = if (isEEDSA) MpcMath.EDDSA else MpcMath.ECDSA
        val share = real.loadData("main", keyId) ?: return null
        val publicKey = publicKey(keyId, alg) ?: return null
        val keys = MpcMath.signingKeys(alg, me, playerIds.toList(), MpcMath.share(share), publicKey, chainCode, path.map { it.toList() }, payloads.size)
        val signing = if (isEEDSA) MpcMath.Eddsa(keyId, txId, keys, payloads.toList()) else MpcMath.Ecdsa(keyId, txId, me, keys, payloads.toList())
        sessions[txId] = signing
        return signing.start()
    }

    private fun ecdsa(txId: String) = sessions[txId] as? MpcMath.Ecdsa

    private fun eddsa(txId: String) = sessions[txId] as? MpcMath.Eddsa

    @Implementation
    fun onCMPMTAMessage(transaction: String, mtaRequests: Array<CMPMTARequests>): HashMap<String, Any?>? =
        ecdsa(transaction)?.mtaResponses(mtaRequests)

    @Implementation
    fun onCMPMTAMessageReply(transaction: String, mtaResponses: Array<CMPMTAResponses>): HashMap<String, Any?>? =
        ecdsa(transaction)?.deltas(mtaResponses)

    @Implementation
    fun getSis(transaction: String, deltas: Array<CMPDeltas>): HashMap<String, Any?>? = ecdsa(transaction)?.sis(deltas)

    @Implementation
    fun getCMPSignature(transaction: String, sis: Array<CMPGetSignature>): HashMap<String, Any?>? =
        ecdsa(transaction)?.signatures(sis).also { sessions.remove(transaction) }

    @Implementation
    fun storeEddsaSignatureCommitments(txId: String, commitments: Array<MPCEDDSACommitment>, version: Int): HashMap<String, Any?>? =
        eddsa(txId)?.decommitments(commitments)

    @Implementation
    fun onRBroadcast(txId: String, decommitments: Array<MPCEDDSADecommitments>): HashMap<String, Any?>? = eddsa(txId)?.sis(decommitments)

    @Implementation
    fun onSBroadcast(txId: String, si: Array<MPCEDDSASi>): HashMap<String, Any?>? =
        eddsa(txId)?.signatures(si).also { sessions.remove(txId) }

    // Full keys

    @Implementation
    fun recoverAdditiveMpcKey(algorithm: Int, mobileKeyShareData: ByteArray, cloudKeyShares: Array<ByteArray>): HashMap<String, Any>? {
        val x = MpcMath.recover(algorithm, listOf(mobileKeyShareData) + cloudKeyShares)
        return hashMapOf("privateKey" to ser(x), "publicKey" to MpcMath.mul(algorithm, x))
    }

    @Implementation
    fun encodeExtendedPrivateKey(privateKey: ByteArray, chainCode: ByteArray, algorithm: Int): String? =
        MpcMath.encodeExtended(algorithm, byteArrayOf(0) + ser(MpcMath.share(privateKey)), chainCode, true)

    @Implementation
    fun encodeExtendedPublicKey(publicKey: ByteArray, chainCode: ByteArray, algorithm: Int): String? =
        MpcMath.encodeExtended(algorithm, if (algorithm == MpcMath.EDDSA) byteArrayOf(0) + publicKey else publicKey, chainCode, false)

    @Implementation
    fun decodeExtendedPrivateKey(extendedPrivateKey: String): HashMap<String, Any>? =
        MpcMath.decodeExtendedPrivate(extendedPrivateKey)?.let { (alg, key, chainCode) -> hashMapOf("privateKey" to key, "chainCode" to chainCode, "algorithm" to alg) }

    @Implementation
    fun deriveAssetKey(privateKey: ByteArray, chainCode: ByteArray, algorithm: Int, bip44DerivationParams: Bip44DerivationParams): ByteArray? {
        val hardened = 0x80000000L
        val path = with(bip44DerivationParams) { listOf(44 + hardened, coinType + hardened, account + hardened, change.toLong(), index.toLong()) }
        return ser(MpcMath.deriveKey(algorithm, MpcMath.num(privateKey), chainCode, path))
    }
}
