// Stands in for the app's server and its MPC co-signer: answers each request the SDK sends, in-process.
package com.simple.ncw.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID

/** An error reply; its message is the `{"code","message"}` JSON that the SDK reads. */
class ServerError(code: Int, text: String) : Exception(gson.toJson(mapOf("code" to code, "message" to text)))

/**
 * The server of one app. State is kept by the deviceId of each request's headers; each device
 * talks to the server of the environment the app initialized it with ([environments], else
 * production), whose certificates chain to that environment's CA files.
 */
class Server(private val root: File = File(".")) {
    /** The environment descriptor of each deviceId, set by the app when it initializes the SDK. */
    val environments = HashMap<String, String>()
    private val pkis = HashMap<String, Pki>()
    private val cosigners = HashMap<String, Cosigner>()
    private val devices = HashMap<String, Device>()
    private val addDevice = AddDevice()

    /**
     * A group of devices that share keys; a device starts one at its first key setup. A device that
     * joins a wallet (AddDevice) gets the wallet's id and chain code, and keys of its own.
     */
    class Wallet(
        val id: String = UUID.randomUUID().toString(),
        /** The BIP32 chain code (32 bytes) of the wallet's keys. */
        val chainCode: ByteArray = stubs.mpc.MpcMath.bytes(32),
    ) {
        val keys = LinkedHashMap<String, Key>()
        var backup: JsonObject? = null
    }

    class Key(val keyId: String, val algorithm: String, val session: Cosigner.Session) {
        var publicKey: String? = null
        var confirmed = false
    }

    class Device(val id: String, val pki: Pki, val cosigner: Cosigner) {
        val playerId: String = id.replace("-", "").take(12).toLong(16).toString()
        var cert: Identity? = null
        var wallet: Wallet? = null
        var clientVersion: JsonElement? = null
        var inRecovery = false
        /** Messages waiting for poll_mpc_msg, by the id polled (keyId, txId or requestId). */
        val queues = HashMap<String, ArrayDeque<Map<String, Any?>>>()
        val events = ArrayList<JsonElement>()
        val logs = ArrayList<String>()
    }

    fun pki(env: String): Pki = synchronized(pkis) { pkis.getOrPut(env) { Pki(env, root) } }

    @Synchronized
    fun device(deviceId: String): Device = devices.getOrPut(deviceId) {
        val env = environments[deviceId] ?: "production"
        val pki = pki(env)
        Device(deviceId, pki, cosigners.getOrPut(env) { Cosigner(pki.cosigner) })
    }

    /** Answers one request `{"method","headers","params"}`: the reply's JSON, or throws [ServerError]. */
    @Synchronized
    fun handle(request: String): String = try {
        val json = JsonParser.parseString(request).asJsonObject
        val deviceId = json["headers"]?.asJsonObject?.get("deviceId")?.asString
            ?: throw ServerError(400, "no deviceId in the headers")
        val param = json["params"]?.asJsonArray?.firstOrNull()
        val body = param?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        gson.toJson(answer(device(deviceId), json["method"].asString, param, body)).also { lock.notifyAll() }
    } catch (e: RuntimeException) {
        throw e as? ServerError ?: ServerError(400, "invalid request: $e")
    }

    private fun enrolled(device: Device) {
        if (device.cert == null) throw ServerError(1001, "device ${device.id} is not enrolled")
    }

    private fun wallet(device: Device): Wallet = device.wallet ?: throw ServerError(1001, "device ${device.id} has no wallet")

    private fun keyState(key: Key) =
        mapOf("keyId" to key.keyId, "publicKey" to (key.publicKey ?: ""), "algorithm" to key.algorithm, "confirmed" to key.confirmed)

    private fun answer(device: Device, method: String, param: JsonElement?, body: JsonObject): Any? = when (method) {
        "get_service_certificates" ->
            body["names"].asJsonArray.map { it.asString }.mapNotNull { name -> device.pki.services[name]?.let { name to it.pem } }.toMap()
        "get_cloud_cosigner_certificate" -> mapOf("playerId" to device.cosigner.id, "cert" to device.cosigner.identity.pem)
        "get_player_certificate" -> playerCertificate(device, param!!.asString)
        "enroll_player" -> {
            if (body["playerId"]?.asString != device.playerId) throw ServerError(400, "player id is not the device's")
            val identity = device.pki.untrusted.issueFromCsr(body["csr"].asString) ?: throw ServerError(400, "invalid csr")
            device.cert = identity
            mapOf("success" to true, "cert" to identity.pem)
        }
        "send_client_version" -> { device.clientVersion = body; SUCCESS }
        "report_event" -> { device.events.add(body); SUCCESS }
        "upload_logs" -> { device.logs.add(body["data"].asString); SUCCESS }
        "request_mpc_setup" -> requestSetup(device, body["algorithms"]?.asJsonArray?.map { it.asString }.orEmpty())
        "poll_mpc_msg" -> poll(device.queues, body["txId"].asString.also { transaction(device, it)?.polled() })
        "ack_mpc_msg" -> SUCCESS
        "broadcast_mpc_msg" -> broadcast(device, body)
        "send_mpc_public_keys" -> {
            enrolled(device)
            val keys = wallet(device).keys
            val state = body["keys"].asJsonArray.map { it.asJsonObject }.map { sent ->
                val key = keys[sent["keyId"].asString]
                if (key != null && key.publicKey != null && key.publicKey == sent["publicKey"]?.asString) key.confirmed = true
                key?.let(::keyState) ?: mapOf("keyId" to sent["keyId"].asString, "confirmed" to false)
            }
            mapOf("success" to true, "keyState" to state)
        }
        "poll_key_confirmation" ->
            body["txIds"].asJsonArray.mapNotNull { wallet(device).keys[it.asString]?.let(::keyState) }
        "get_all_keys" -> wallet(device).keys.values.filter { it.confirmed }.map(::keyState)
        "backup_keys" -> {
            val keys = wallet(device).keys
            if (body["keys"].asJsonArray.any { keys[it.asJsonObject["keyId"].asString]?.confirmed != true }) {
                throw ServerError(1002, "backup of keys the wallet has not confirmed")
            }
            wallet(device).backup = body
            SUCCESS
        }
        "enter_recovery_state" -> { enrolled(device); device.inRecovery = true; SUCCESS }
        "get_backup" -> backup(device)
        "request_add_device_setup" -> addDevice.requestSetup(device)
        "request_provision_add_device_setup" -> addDevice.provision(device, body)
        "request_mpc_add_device" -> addDevice.mpcAddDevice(device, body)
        "poll_add_device_msg" -> poll(device.queues, body["txId"].asString)
        "request_end_user_takeover" -> wallet(device).keys.values.filter { it.confirmed }
            .let { keys -> mapOf("requestId" to takeover(device, body, keys), "keys" to keys.map(::keyState)) }
        else -> throw ServerError(400, "unknown method $method")
    }

    /** A long poll: the next message for id, waiting for one up to [POLL_MILLIS] (other requests go on meanwhile). */
    private fun poll(queues: Map<String, ArrayDeque<Map<String, Any?>>>, id: String): Any? {
        val end = System.currentTimeMillis() + POLL_MILLIS
        while (true) {
            queues[id]?.removeFirstOrNull()?.let { return it }
            val left = end - System.currentTimeMillis()
            if (left <= 0) return null
            lock.wait(left)
        }
    }

    private fun playerCertificate(device: Device, playerId: String): String =
        when {
            device.cosigner.owns(playerId) -> device.cosigner.identity.pem
            else -> devices.values.firstOrNull { it.pki === device.pki && it.playerId == playerId }?.cert?.pem
                ?: throw ServerError(404, "no certificate for player $playerId")
        }

    private fun requestSetup(device: Device, algorithms: List<String>): Any {
        enrolled(device)
        val known = algorithms.filter { it in Cosigner.ALGORITHMS }.distinct()
        if (known.isEmpty()) throw ServerError(400, "no supported algorithm in $algorithms")
        val wallet = device.wallet ?: Wallet().also { device.wallet = it }
        val status = known.associateWith { algorithm ->
            val keyId = UUID.randomUUID().toString()
            val session = device.cosigner.setup(keyId, algorithm, device)
            wallet.keys[keyId] = Key(keyId, algorithm, session)
            device.queues.getOrPut(keyId) { ArrayDeque() }.add(session.start())
            keyId
        }
        return mapOf("status" to status)
    }

    /**
     * A device's round message: checked against its certificate, handed to the co-signer, and
     * answered with the co-signer's next message inline (`response`), or queued for its poll id
     * when the device did not ask to poll.
     */
    private fun broadcast(device: Device, body: JsonObject): Any {
        val message = body["msg"].asJsonObject["payload"].asJsonObject
        val phase = message["phase"].asString
        val transaction = message["transaction"]?.asString.orEmpty()
        val payload = message["payload"]?.asString.orEmpty()
        transaction(device, transaction)?.let { return it.broadcast(phase, payload, message["sig"]?.asString.orEmpty(), body["poll"].asBoolean) }
        if (phase == "MPC_ERROR_SETUP" || phase == "MPC_ERROR_SIGNING") {
            val keyId = runCatching { JsonParser.parseString(payload).asJsonObject["keyId"].asString }.getOrDefault(transaction)
            device.wallet?.keys?.get(keyId)?.takeIf { it.publicKey == null }?.let { device.wallet?.keys?.remove(keyId) }
            return SUCCESS
        }
        enrolled(device)
        val signature = message["sig"]?.asString.orEmpty()
        if (signature.isEmpty() || !device.cert!!.verify(payload.toByteArray(), signature.unhex())) {
            throw ServerError(400, "the message of ${device.id} is not signed by its certificate")
        }
        if (phase == "CMP_ADD_USER") return addDevice.addUser(device, message)
        val key = wallet(device).keys[transaction] ?: throw ServerError(404, "no MPC session $transaction")
        val next = key.session.next(phase, payload) ?: throw ServerError(400, "$phase of $transaction failed the co-signer's checks")
        key.publicKey = key.session.publicKey
        if (!body["poll"].asBoolean) device.queues.getOrPut(transaction) { ArrayDeque() }.add(next)
        return mapOf("success" to true, "response" to next.takeIf { body["poll"].asBoolean })
    }

    private fun backedUpKeys(device: Device): List<Pair<Key, JsonObject>> {
        val wallet = wallet(device)
        return wallet.backup?.get("keys")?.asJsonArray?.toList().orEmpty()
            .mapNotNull { sent -> wallet.keys[sent.asJsonObject["keyId"].asString]?.let { it to sent.asJsonObject } }
    }

    private fun backup(device: Device): Any {
        if (!device.inRecovery) throw ServerError(1001, "device ${device.id} is not in recovery")
        val backup = wallet(device).backup ?: throw ServerError(1002, "no backup")
        return mapOf(
            "backupId" to wallet(device).id,
            "passphraseId" to backup["passphraseId"]?.asString,
            "keys" to backedUpKeys(device).map { (key, sent) ->
                val encrypted = sent["encryptedKeys"].asJsonArray.first().asJsonObject
                keyState(key) + mapOf(
                    "encryptedKey" to encrypted["encryptedKey"].asString,
                    "iv" to encrypted["iv"]?.asString,
                    "encryptionAlgorithm" to encrypted["encryptionAlgorithm"]?.asString,
                    "t" to 2, "n" to 2, "players" to key.session.players,
                )
            }
        )
    }

    /** Commands of the app's side of the server (the example's `server` channel). */
    @Synchronized
    fun command(method: String, args: Map<String, Any?>?): Any? {
        val device = device(args?.get("deviceId") as? String ?: throw IllegalArgumentException("deviceId"))
        return when (method) {
            "keys" -> device.wallet?.keys?.values?.map(::keyState).orEmpty()
            "backup" -> device.wallet?.backup
            "cloudShares" -> cloudShares(device.wallet)
            "createTransaction", "signature", "awaitSigning" -> signingCommand(this, device, method, args)
            "device" -> mapOf(
                "env" to environments[device.id], "enrolled" to (device.cert != null), "wallet" to device.wallet?.id,
                "clientVersion" to device.clientVersion?.toString(), "events" to device.events.size, "logs" to device.logs.size,
            )
            else -> throw UnsupportedOperationException(method)
        }
    }

    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    private val lock = this as Object

    private companion object {
        val SUCCESS = mapOf("success" to true)
        const val POLL_MILLIS = 2_000L
    }
}
