// Stands in for the server's add-device service: a device's request to join a wallet, its approval by a device of the wallet, and the co-signer's part of the add-user MPC.
package com.simple.ncw.server

import com.google.gson.JsonObject
import com.pritelio.client.mpcwrapper.models.CMPShares
import stubs.mpc.MpcMath
import java.util.UUID

/**
 * Join requests: a new device joins an existing wallet once a device of that wallet approves.
 * Add-device messages wait in the device's queue of the request id, for poll_add_device_msg:
 * 1. request_add_device_setup (requester): a new request, PENDING_PROVISIONER.
 * 2. request_provision_add_device_setup (approver, with its algorithms): PROVISIONER_FOUND, told the
 *    requester with srcDevice and the algorithms.
 * 3. request_mpc_add_device (requester): a new key id per algorithm, answered as `status`; the
 *    requester joins the approver's wallet, the approver gets MPC_SETUP_REQUESTED with newKeys and,
 *    on poll id newKeyId, MPC_START_ADD_DEVICE of its key of that algorithm.
 * 4. The approver's reply CMP_ADD_USER (its CMPShares) and the co-signer's own split of its share
 *    make the requester's CMP_ADD_USER, on poll id newKeyId; the requester then runs the setup
 *    rounds with the co-signer, whose share of the new key is the sum of its two parts.
 */
class AddDevice {
    private class Request(val id: String, val requester: Server.Device) {
        var status = "PENDING_PROVISIONER"
        var approver: Server.Device? = null
        var algorithms = listOf<String>()
    }

    private val requests = HashMap<String, Request>()
    /** The approver's key that each new key of a requester copies, by new key id. */
    private val newKeys = HashMap<String, Pair<Request, Server.Key>>()

    private fun enrolled(device: Server.Device) {
        if (device.cert == null) throw ServerError(1001, "device ${device.id} is not enrolled")
    }

    private fun request(body: JsonObject, status: String): Request {
        val request = requests[body["requestId"]?.asString] ?: throw ServerError(404, "no add-device request ${body["requestId"]}")
        if (request.status != status) throw ServerError(400, "add-device request ${request.id} is ${request.status}")
        return request
    }

    /** Queues the request's state for [device]'s poll_add_device_msg. */
    private fun tell(device: Server.Device, request: Request, newKeys: Map<String, String>? = null) {
        device.queues.getOrPut(request.id) { ArrayDeque() }.add(mapOf(
            "id" to UUID.randomUUID().toString(), "walletId" to request.approver?.wallet?.id, "status" to request.status,
            "dstDevice" to request.requester.id, "srcDevice" to request.approver?.id, "algorithms" to request.algorithms, "newKeys" to newKeys,
        ))
    }

    fun requestSetup(device: Server.Device): Any {
        enrolled(device)
        val request = Request(UUID.randomUUID().toString(), device)
        requests[request.id] = request
        return mapOf("requestId" to request.id)
    }

    fun provision(device: Server.Device, body: JsonObject): Any {
        enrolled(device)
        val request = request(body, "PENDING_PROVISIONER")
        val keys = device.wallet?.keys?.values?.filter { it.confirmed }.orEmpty()
        request.algorithms = body["algorithms"].asJsonArray.map { it.asString }.filter { algorithm -> keys.any { it.algorithm == algorithm } }
        if (request.algorithms.isEmpty()) throw ServerError(400, "device ${device.id} has no key to provision")
        request.approver = device
        request.status = "PROVISIONER_FOUND"
        tell(request.requester, request)
        return mapOf("success" to true)
    }

    fun mpcAddDevice(device: Server.Device, body: JsonObject): Any {
        val request = request(body, "PROVISIONER_FOUND")
        val approver = request.approver!!
        if (request.requester !== device || body["srcDeviceId"]?.asString != approver.id) throw ServerError(400, "not the devices of request ${request.id}")
        val wallet = approver.wallet!!
        device.wallet = Server.Wallet(wallet.id, wallet.chainCode)
        val status = body["algorithms"].asJsonArray.map { it.asString }.filter { it in request.algorithms }.associateWith { algorithm ->
            val key = wallet.keys.values.first { it.confirmed && it.algorithm == algorithm }
            val newKeyId = UUID.randomUUID().toString()
            newKeys[newKeyId] = request to key
            val newPlayers = listOf(mapOf("id" to device.id, "type" to "MOBILE"), key.session.players.last())
            approver.queues.getOrPut(newKeyId) { ArrayDeque() }.add(mpcMessage(
                "MPC_START_ADD_DEVICE", SETUP_TYPES, payload("MPC_START_ADD_DEVICE", newKeyId, algorithm, key.session.players, approver) +
                    mapOf("keyId" to key.keyId, "newKeyId" to newKeyId, "newPlayers" to newPlayers),
                approver.pki.services["zs"], approver.pki.services["nckms"]
            ))
            newKeyId
        }
        if (status.isEmpty()) throw ServerError(400, "no algorithm of request ${request.id}")
        request.status = "MPC_SETUP_REQUESTED"
        tell(approver, request, status)
        return mapOf("status" to status)
    }

    /**
     * The approver's CMP_ADD_USER, [message] its checked MPCResponse: builds the requester's
     * CMP_ADD_USER from the approver's shares and the co-signer's, and its key's co-signer session.
     */
    fun addUser(device: Server.Device, message: JsonObject): Any {
        val newKeyId = message["transaction"].asString
        val (request, key) = newKeys[newKeyId]?.takeIf { it.first.approver === device } ?: throw ServerError(404, "no add-device key $newKeyId")
        val shares = gson.fromJson(message["payload"].asString, CMPShares::class.java)
        val alg = if (key.algorithm == Cosigner.EDDSA) MpcMath.EDDSA else MpcMath.ECDSA
        val requester = request.requester
        val cosigner = requester.cosigner
        val me = cosigner.playerId(newKeyId)
        val mine = shares.shares[me]
        if (shares.publicKey != key.publicKey || mine == null || shares.algorithm != alg) throw ServerError(400, "invalid shares for $newKeyId")
        newKeys.remove(newKeyId)
        val own = MpcMath.split(alg, key.session.share, listOf(requester.playerId, me))
        val session = cosigner.Session(newKeyId, key.algorithm, requester, (own.getValue(me) + MpcMath.num(mine.unhex())).mod(MpcMath.order(alg)), key.publicKey)
        requester.wallet!!.keys[newKeyId] = Server.Key(newKeyId, key.algorithm, session)
        val cosignerShares = mapOf(
            "keyid" to newKeyId, "algorithm" to alg, "public_key" to key.publicKey,
            "shares" to own.mapValues { MpcMath.hex(MpcMath.ser(it.value)) }, "t" to shares.t, "ttl" to shares.ttl,
        )
        val messages = mapOf(
            device.playerId to mapOf("payload" to message["payload"].asString, "sig" to message["sig"].asString, "version" to 6, "cosignerVersion" to 6),
            me to innerMessage(gson.toJson(cosignerShares), cosigner.identity),
        )
        requester.queues.getOrPut(newKeyId) { ArrayDeque() }.add(mpcMessage(
            "CMP_ADD_USER", SETUP_TYPES, payload("CMP_ADD_USER", newKeyId, key.algorithm, session.players, requester) + mapOf("keyId" to newKeyId, "messages" to messages)
        ))
        return mapOf("success" to true)
    }

    private fun payload(type: String, transaction: String, algorithm: String, players: Any, recipient: Server.Device) = mapOf(
        "phase" to type, "transaction" to transaction, "t" to 2, "ttl" to TTL, "algorithm" to if (algorithm == Cosigner.EDDSA) 3 else 2,
        "tenantId" to TENANT, "players" to players, "recipients" to listOf(recipient.playerId),
    )

    private companion object {
        const val SETUP_TYPES = "SETUP_TYPES"
        const val TENANT = "DEFAULT_TENANT_ID"
        const val TTL = 86_400L
    }
}
