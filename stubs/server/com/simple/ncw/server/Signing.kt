// Stands in for the server's transaction signing: transactions made as the app's backend makes them, and the co-signer's signing rounds.
package com.simple.ncw.server

import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.google.gson.JsonParser
import stubs.mpc.MpcMath
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The transactions of every server, by txId. */
private val transactions = ConcurrentHashMap<String, Transaction>()

/** The device's transaction txId, or null. */
internal fun transaction(device: Server.Device, txId: String): Transaction? = transactions[txId]?.takeIf { it.device === device }

/**
 * A transaction of [key] that signs [payloads] (hex; ECDSA signs the first 32 bytes as the hash)
 * with the key derived along [path] from the wallet's chain code. Its MPC_START_SIGNING (signed by
 * ZeeService, SigningService, and PolicyService over txMetaData) is queued on poll id txId unless
 * [held]. Each round message of the device, whose phase names the type it expects next, is
 * answered with the co-signer's message of that type (MpcMath's Ecdsa / Eddsa, one round ahead);
 * the device's last round (phase SIGNATURE) brings the signatures, kept once they verify.
 */
class Transaction(val device: Server.Device, val key: Server.Key, val payloads: List<String>, val path: List<Int>, held: Boolean) {
    val txId: String = UUID.randomUUID().toString()
    /** CREATED, POLLED (the device asks for it), SIGNING, COMPLETED or FAILED. */
    var status = "CREATED"
        private set
    private var reason: String? = null
    private var signatures: List<Map<String, Any?>>? = null
    private val alg = if (key.algorithm == Cosigner.EDDSA) MpcMath.EDDSA else MpcMath.ECDSA
    private val me = device.cosigner.playerId(key.keyId)
    private val chainCode = device.wallet!!.chainCode
    private val messages = payloads.map { it.unhex() }
    private val keys = MpcMath.signingKeys(
        alg, me, listOf(device.playerId, me), key.session.share, key.publicKey!!.unhex(), chainCode, payloads.map { path }, payloads.size
    )
    private val ecdsa by lazy { MpcMath.Ecdsa(key.keyId, txId, me, keys, messages) }
    private val eddsa by lazy { MpcMath.Eddsa(key.keyId, txId, keys, messages) }
    /** The device's first round message, answered in the next round. */
    private var received: Any? = null
    /** The co-signer's message of the next round, made from the device's message of this one. */
    private var ahead: HashMap<String, Any?>? = null

    init {
        transactions[txId] = this
        if (!held) device.queues.getOrPut(txId) { ArrayDeque() }.add(start())
    }

    private fun payload(type: String, message: HashMap<String, Any?>?): Map<String, Any?> = mapOf(
        "phase" to type, "keyId" to key.keyId, "transaction" to txId, "algorithm" to if (alg == MpcMath.EDDSA) 3 else 2,
        "tenantId" to TENANT, "players" to key.session.players, "recipients" to listOf(device.playerId),
        "messages" to message?.let { mapOf(me to innerMessage(gson.toJson(it), device.cosigner.identity)) },
    )

    private fun start(): Map<String, Any?> {
        val metaData = gson.toJson(mapOf("asset" to if (alg == MpcMath.EDDSA) "SOL" else "BTC", "tenantId" to TENANT, "txId" to txId, "transactionType" to "TRANSFER"))
        val signInfo = payloads.map { mapOf("path" to path, "payload" to it, "positiveR" to false, "useKeccak" to false) }
        val signature = mapOf("id" to "ps", "type" to "PolicyService", "signature" to device.pki.services["ps"]!!.sign(metaData.toByteArray()).hex())
        val transaction = mapOf(
            "txId" to txId,
            "metadata" to mapOf(
                "transactionType" to "TRANSFER", "signInfo" to signInfo, "chaincode" to chainCode.hex(),
                "txMetaData" to metaData, "txMetaDataSignatures" to listOf(signature),
            ),
        )
        return mpcMessage("MPC_START_SIGNING", txId, payload("MPC_START_SIGNING", null) + transaction, device.pki.services["zs"], device.pki.services["ss"])
    }

    private inline fun <reified T> parse(payload: String): T = gson.fromJson(payload, T::class.java)

    /** The co-signer's message of type [phase] after the device's [payload]; null when a check failed. */
    private fun next(phase: String, payload: String): Map<String, Any?>? {
        val sender = device.playerId
        val reply: HashMap<String, Any?> = when (phase) {
            "CMP_ONLINE_MTA_REQUEST" -> ecdsa.start().also { received = parse<CMPMTARequests>(payload).apply { keyId = sender } }
            "CMP_ONLINE_MTA_RESPONSE" -> ecdsa.mtaResponses(arrayOf(received as? CMPMTARequests ?: return null)).also {
                ahead = ecdsa.deltas(arrayOf(parse<CMPMTAResponses>(payload).apply { keyId = sender })) ?: return null
            }
            "CMP_ONLINE_MTA_VERIFY" -> (ahead ?: return null).also { ahead = ecdsa.sis(arrayOf(parse<CMPDeltas>(payload).apply { keyId = sender })) ?: return null }
            "GET_CMP_SIGNATURE" -> (ahead ?: return null).also { ahead = ecdsa.signatures(arrayOf(parse<CMPGetSignature>(payload).apply { keyId = sender })) }
            "STORE_EDDSA_SIGNING_COMMITMENTS" -> eddsa.start().also { received = parse<MPCEDDSACommitment>(payload).apply { keyId = sender } }
            "R_BROADCAST" -> eddsa.decommitments(arrayOf(received as? MPCEDDSACommitment ?: return null)).also {
                ahead = eddsa.sis(arrayOf(parse<MPCEDDSADecommitments>(payload).apply { keyId = sender })) ?: return null
            }
            "S_BROADCAST" -> (ahead ?: return null).also { ahead = eddsa.signatures(arrayOf(parse<MPCEDDSASi>(payload).apply { keyId = sender })) }
            else -> return null
        }
        return mpcMessage(phase, txId, payload(phase, reply))
    }

    /** Each signature `{r, s}` (hex) of the device, if all verify against the signing keys and payloads. */
    private fun verified(payload: String): List<Map<String, Any?>>? {
        val sent = JsonParser.parseString(payload).asJsonObject["signatures"]?.asJsonArray?.map { it.asJsonObject } ?: return null
        if (sent.size != messages.size) return null
        return sent.takeIf { sent.indices.all { MpcMath.verify(alg, keys[it].second, messages[it], sent[it]["r"].asString.unhex(), sent[it]["s"].asString.unhex()) } }
            ?.map { s -> s.keySet().associateWith { s[it].asString } }
    }

    /** The device asked for the transaction. */
    fun polled() {
        if (status == "CREATED") status = "POLLED"
    }

    /** A broadcast_mpc_msg of the device for this transaction, as Server.broadcast answers it. */
    fun broadcast(phase: String, payload: String, signature: String, poll: Boolean): Any {
        if (phase == "MPC_ERROR_SIGNING") {
            if (status != "COMPLETED") status = "FAILED".also { reason = runCatching { JsonParser.parseString(payload).asJsonObject["reason"].asString }.getOrNull() }
            return mapOf("success" to true)
        }
        if (device.cert?.verify(payload.toByteArray(), signature.unhex()) != true) {
            throw ServerError(400, "the message of ${device.id} is not signed by its certificate")
        }
        if (status == "COMPLETED" || status == "FAILED") throw ServerError(400, "transaction $txId is $status")
        if (phase == "SIGNATURE") {
            signatures = verified(payload) ?: throw ServerError(400, "the signature of $txId does not verify").also { status = "FAILED" }
            status = "COMPLETED"
            return mapOf("success" to true)
        }
        val next = next(phase, payload) ?: throw ServerError(400, "$phase of $txId failed the co-signer's checks").also { status = "FAILED" }
        status = "SIGNING"
        if (!poll) device.queues.getOrPut(txId) { ArrayDeque() }.add(next)
        return mapOf("success" to true, "response" to next.takeIf { poll })
    }

    /** What the server keeps of the transaction, with whether its signatures verify against the key and payloads. */
    fun state(): Map<String, Any?> {
        val publicKey = MpcMath.derive(alg, key.publicKey!!.unhex(), chainCode, path).second
        return mapOf(
            "txId" to txId, "keyId" to key.keyId, "algorithm" to key.algorithm, "status" to status, "reason" to reason,
            "publicKey" to publicKey.hex(), "payloads" to payloads, "signatures" to signatures,
            "verified" to signatures?.let { s -> s.indices.all { MpcMath.verify(alg, publicKey, messages[it], (s[it]["r"] as String).unhex(), (s[it]["s"] as String).unhex()) } },
        )
    }

    private companion object {
        const val TENANT = "DEFAULT_TENANT_ID"
    }
}

/**
 * The app's backend commands of signing (the example's `server` channel): `createTransaction`
 * {keyId or algorithm (else the first confirmed key), payload (hex, or a list), path, hold} gives
 * {txId}; `signature` {txId} shows what the server keeps of it; `awaitSigning` {txId} waits (up to
 * 30 s) until the device asks for the transaction, then shows it.
 */
internal fun signingCommand(server: Server, device: Server.Device, method: String, arguments: Map<String, Any?>?): Any? {
    val args = arguments.orEmpty()
    if (method == "createTransaction") {
        val keys = device.wallet?.keys?.values.orEmpty().filter { it.confirmed && it.publicKey != null }
        val algorithm = (args["algorithm"] as? String)?.replace(Regex("^MPC_(?!CMP_)"), "MPC_CMP_")
        val key = keys.firstOrNull { (args["keyId"] ?: it.keyId) == it.keyId && (algorithm ?: it.algorithm) == it.algorithm }
            ?: throw IllegalArgumentException("no confirmed key for ${args["keyId"] ?: args["algorithm"]}")
        val payloads = (args["payload"] as? List<*> ?: listOf(args["payload"] ?: throw IllegalArgumentException("payload"))).map { it.toString() }
        val path = (args["path"] as? List<*>).orEmpty().map { (it as Number).toInt() }
        return mapOf("txId" to Transaction(device, key, payloads, path, args["hold"] == true).txId)
    }
    val transaction = transaction(device, args["txId"] as? String ?: throw IllegalArgumentException("txId"))
        ?: throw IllegalArgumentException("no transaction ${args["txId"]}")
    if (method == "awaitSigning") {
        val end = System.currentTimeMillis() + 30_000
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        while (transaction.status == "CREATED" && System.currentTimeMillis() < end) (server as Object).wait(end - System.currentTimeMillis())
    }
    return transaction.state()
}
