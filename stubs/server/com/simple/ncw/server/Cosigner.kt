// Stands in for the MPC co-signer: plays the cloud player's part of each MPC round with stubs/mpc's maths.
package com.simple.ncw.server

import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPProofs
import stubs.mpc.MpcMath
import java.math.BigInteger
import java.util.UUID

/**
 * The co-signer of one environment, signing its inner messages with [identity] (a certificate of
 * the trusted CA). Its player id for a key is the SDK's cloud player id: the byte-reversed first 4
 * bytes of its uuid above those of the key id, which keeps it above the mobile ids (< 2^48).
 */
class Cosigner(val identity: Identity) {
    private val uuid = "3c2b1a0f-" + UUID.randomUUID().toString().substring(9)

    private fun fragment(id: String) = Integer.reverseBytes(id.replace("-", "").take(8).toLong(16).toInt()).toLong() and 0xffffffffL

    /** The co-signer's id, as get_cloud_cosigner_certificate names it. */
    val id: String = fragment(uuid).toString()

    fun playerId(keyId: String): String = (fragment(uuid) shl 32 or fragment(keyId)).toString()

    /** True for the co-signer's id and its player id of any key. */
    fun owns(playerId: String): Boolean = playerId == id || playerId.toLongOrNull()?.ushr(32) == fragment(uuid)

    fun setup(keyId: String, algorithm: String, device: Server.Device) = Session(keyId, algorithm, device)

    /**
     * The co-signer's side of one key's setup (MPC_START_DERIVED_SETUP and the four CMP rounds).
     * Each device message is the reply to the co-signer's previous one; the co-signer checks it
     * with [MpcMath.Setup] and answers with its own message of the type the device expects next.
     * An added device's key (CMP_ADD_USER) starts with the co-signer's share [x] of the wallet key
     * whose public key is [expected].
     */
    inner class Session(private val keyId: String, algorithm: String, private val device: Server.Device, x: BigInteger? = null, expected: String? = null) {
        private val alg = if (algorithm == EDDSA) MpcMath.EDDSA else MpcMath.ECDSA
        private val me = playerId(keyId)
        private val setup = x?.let { MpcMath.Setup(alg, keyId, me, it, expected) } ?: MpcMath.Setup(alg, keyId, me)
        private var commitments: CMPCommitments? = null
        private var own: HashMap<String, Any?>? = null
        val players = listOf(mapOf("id" to device.id, "type" to "MOBILE"), mapOf("id" to uuid, "type" to "CLOUD"))
        /** Hex of the key's public key, once the setup completed. */
        var publicKey: String? = null
            private set
        /** The co-signer's share x_c of the key. */
        val share get() = setup.x

        private fun payload(type: String, message: HashMap<String, Any?>?): Map<String, Any?> = mapOf(
            "phase" to type, "keyId" to keyId, "transaction" to keyId, "t" to 2, "ttl" to TTL,
            "algorithm" to if (alg == MpcMath.EDDSA) 3 else 2, "tenantId" to TENANT, "players" to players,
            "recipients" to listOf(device.playerId),
            "messages" to message?.let { mapOf(me to innerMessage(gson.toJson(it), identity)) },
        )

        /** The first message, signed by ZeeService (outer) and NCKMSService (inner). */
        fun start(): Map<String, Any?> = mpcMessage(
            "MPC_START_DERIVED_SETUP", SETUP_TYPES, payload("MPC_START_DERIVED_SETUP", null),
            device.pki.services["zs"], device.pki.services["nckms"]
        )

        private inline fun <reified T> parse(payload: String): T = gson.fromJson(payload, T::class.java)

        /** The device's message of a round, whose reply phase is [phase]; null when a check failed. */
        fun next(phase: String, payload: String): Map<String, Any?>? {
            val sender = device.playerId
            val reply: HashMap<String, Any?> = when (phase) {
                "STORE_CMP_SETUP_COMMITMENTS" -> {
                    commitments = parse<CMPCommitments>(payload).apply { keyId = sender }
                    setup.commitments()
                }
                "GENERATE_SETUP_PROOFS" -> setup.decommitments(arrayOf(commitments ?: return null)).also {
                    own = setup.proofs(arrayOf(parse<CMPDecommitments>(payload).apply { keyId = sender })) ?: return null
                }
                "VERIFY_SETUP_PROOFS" -> (own ?: return null).also {
                    own = setup.largeFactorsProofs(arrayOf(parse<CMPProofs>(payload).apply { keyId = sender })) ?: return null
                }
                "CREATE_CMP_SECRET" -> {
                    val key = setup.publicKey(arrayOf(parse<CMPLargeFactorsProofs>(payload).apply { keyId = sender })) ?: return null
                    publicKey = MpcMath.hex(key)
                    own ?: return null
                }
                else -> return null
            }
            return mpcMessage(phase, SETUP_TYPES, payload(phase, reply))
        }
    }

    companion object {
        const val ECDSA = "MPC_CMP_ECDSA_SECP256K1"
        const val EDDSA = "MPC_CMP_EDDSA_ED25519"
        val ALGORITHMS = listOf(ECDSA, EDDSA)
        private const val SETUP_TYPES = "SETUP_TYPES"
        private const val TENANT = "DEFAULT_TENANT_ID"
        private const val TTL = 86_400L
    }
}
