package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.toPlayerIds
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.storage.models.DeviceModel
import com.pritelio.sdk.bl.core.storage.models.Transaction
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.takeover.TakeoverData

/**
 * The device's side of one MPC session (key setup, add device, signing, takeover). Each handler
 * checks the incoming message, calls the matching [MPCWrapper] native function and answers with a
 * signed [PayloadResponse] whose phase names the next message the device expects.
 *
 * Inner messages are keyed by the sender's player id; the device's own entry is skipped, every
 * other one must pass [MPCSignerValidator.checkValidMessage], and each parsed model gets the
 * sender id as its `keyid`. The reply carries the incoming message's recipients and, as payload,
 * the native result map as it stands (serialized by Gson, so the map holds the JSON of the model
 * the peers parse next). Algorithms in message payloads are [SignatureAlgorithm.index] values;
 * the natives get [SignatureAlgorithm.cppAlgorithmIndex].
 *
 * Native results: every one must be a non-empty map. Only these keys are read here:
 * - `createCMPSecret` → `"publicKey"` (String, hex of the key's public key) and `"algorithm"`
 *   (Int, cpp algorithm index). The native stores the key share through the bridge first
 *   (`storeData` KeyInfo, MetaData, AuxiliaryKeys, Main under the key id); the Main, AuxiliaryKeys
 *   and MetaData entries are read back with `loadData` for [pairToBackUp].
 * - `addDeviceRequest` → none; its map is the CMPShares JSON (`keyid`, `algorithm` as the cpp index,
 *   `public_key`, `shares`, `t`, `ttl`) sent on to the joining device.
 * - all other rounds → none (their maps are only forwarded).
 * Calls: MPC_START_DERIVED_SETUP → `generateSetupCommitments(keyId, tenantId, players, t, ttl, alg)`;
 * MPC_START_ADD_DEVICE → `addDeviceRequest(keyId, newKeyId, tenantId, newPlayers of newKeyId, t,
 * ttl, cpp alg, alg index)`; CMP_ADD_USER → `cmpAddUser(transaction, tenantId, shares, t, ttl, alg)`;
 * MPC_START_SIGNING → `generateSignatureCommitment(keyId, txId, metadata JSON, payloads, chaincode,
 * paths, players, isCMPOnline = !EdDSA, isEdDSA)`, the algorithm read from the payload's `algorithm`.
 */
class MPCSigner(
    private val context: Context,
    val deviceId: String,
    private val mpcWrapper: MPCWrapper,
    private val keyedSignatureProvider: KeyedSignatureProvider,
    private val certificateRepo: CertificateRepository,
) {
    val playerId: String = DeviceModel.getPlayerId(deviceId)

    @Volatile
    var isDestoryed: Boolean = false
        private set

    /**
     * Keys created in this session, one per CREATE_CMP_SECRET, in the order they completed.
     */
    val pairToBackUp: ArrayList<MPCKey> = ArrayList()

    fun destroy() {
        Logger.i("$deviceId - destroy signer")
        isDestoryed = true
    }

    /**
     * Verified inner messages of the other players, parsed by [parse]; a sender whose payload is
     * not a valid model, or no sender at all, fails with [code].
     */
    private suspend fun <T> innerModels(
        message: MPCMessage,
        code: Int,
        parse: (sender: String, inner: MPCInnerMessages) -> T?,
    ): List<T> {
        MPCSignerValidator.checkForMessageDetails(message)
        val models = MPCSignerValidator.getInnerMessages(message)
            .filterKeys { it != playerId }
            .map { (sender, inner) ->
                MPCSignerValidator.checkValidMessage(sender, inner, certificateRepo)
                parse(sender, inner) ?: throw InvalidData("Invalid message from $sender", code)
            }
        if (models.isEmpty()) throw InvalidData("No messages", code)
        return models
    }

    private fun respond(
        message: MPCMessage,
        transaction: String,
        nextPhase: Phase,
        result: HashMap<String, Any?>?,
    ): PayloadResponse {
        MPCSignerValidator.checkValidResult(result)
        val recipients = MPCSignerValidator.getRecipients(message)
        Logger.i("$deviceId - responding for $transaction, next phase: $nextPhase")
        return PayloadResponse(
            MPCResponse(playerId, transaction, nextPhase, result, recipients.toTypedArray())
        ).signed(keyedSignatureProvider)
    }

    private fun validTransaction(message: MPCMessage): Transaction {
        val transaction = message.mpcTransaction
            ?: throw InvalidData("Missing transaction", InternalErrorCodes.VALIDATE_TRANSACTION_NULL)
        transaction.deviceId = deviceId
        if (!transaction.isValid()) {
            throw InvalidData("Invalid transaction", InternalErrorCodes.VALIDATE_TRANSACTION_INVALID)
        }
        return transaction
    }

    // Setup

    fun startSetup(message: MPCMessage): PayloadResponse? {
        val details = MPCSignerValidator.checkForMessageDetails(message)
        MPCSignerValidator.checkValidAlgorithm(details.algorithm)
        val result = mpcWrapper.generateSetupCommitments(
            details.keyId,
            details.tenantId,
            details.players.toPlayerIds(details.keyId).toTypedArray(),
            details.t,
            details.ttl,
            MPCSignerValidator.mpcAlgorithmToCppAlgorithm(details.algorithm)
        )
        return respond(message, details.keyId, Phase.STORE_CMP_SETUP_COMMITMENTS, result)
    }

    suspend fun storeCMPSetupCommitments(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val commitments = innerModels(message, InternalErrorCodes.STORE_CMP_SETUP_COMMITMENTS_MISSING_COMMITMENTS) { sender, inner ->
            inner.cmpCommitments?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.GENERATE_SETUP_PROOFS, mpcWrapper.storeSetupCommitments(tx, commitments.toTypedArray()))
    }

    suspend fun generateCMPSetupProofs(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val decommitments = innerModels(message, InternalErrorCodes.GENERATE_CMP_SETUP_PROOFS_MISSING_DECOMMITMENTS) { sender, inner ->
            inner.cmpDecommitments?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.VERIFY_SETUP_PROOFS, mpcWrapper.generateSetupProofs(tx, decommitments.toTypedArray()))
    }

    suspend fun verifyCMPSetupProofs(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val proofs = innerModels(message, InternalErrorCodes.VERIFY_CMP_SETUP_PROOFS_MISSING_PROOFS) { sender, inner ->
            inner.cmpProofs?.takeIf { it.isValid }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.CREATE_CMP_SECRET, mpcWrapper.verifySetupProofs(tx, proofs.toTypedArray()))
    }

    /**
     * Creates the key share; nothing is sent back. The new key is added to [pairToBackUp].
     */
    suspend fun createCMPSecret(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val proofs = innerModels(message, InternalErrorCodes.CREATE_CMP_SECRET_MISSING_LARGE_FACTORS_PROOFS) { sender, inner ->
            inner.largeFactorsProofs?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        val result = mpcWrapper.createCMPSecret(tx, proofs.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        val algorithm = MPCSignerValidator.cppMpcAlgorithmToCmpAlgorithm((result!!["algorithm"] as Number).toInt())
        val key = mpcWrapper.loadData(MPCNameSpace.Main.namespace, tx) ?: throw InvalidResponse
        synchronized(pairToBackUp) {
            pairToBackUp.add(
                MPCKey(
                    tx,
                    key,
                    result["publicKey"] as String?,
                    algorithm.index,
                    mpcWrapper.loadData(MPCNameSpace.AuxiliaryKeys.namespace, tx),
                    mpcWrapper.loadData(MPCNameSpace.MetaData.namespace, tx)
                )
            )
        }
        Logger.i("$deviceId - created key $tx")
        return null
    }

    // Add device

    /**
     * Approving device: builds the shares for the joining device; the reply phase CMP_ADD_USER is
     * the joining device's next message.
     */
    suspend fun addDeviceRequest(message: MPCMessage): PayloadResponse? {
        val details = MPCSignerValidator.checkForMessageDetails(message)
        if (details.keyId.isEmpty() || details.newKeyId.isEmpty() || details.newPlayers.isEmpty()) {
            throw InvalidData("Missing add device parameters", InternalErrorCodes.ADD_DEVICE_REQUEST_MISSING_PARAMETERS)
        }
        MPCSignerValidator.checkValidAlgorithm(details.algorithm)
        val result = mpcWrapper.addDeviceRequest(
            details.keyId,
            details.newKeyId,
            details.tenantId,
            details.newPlayers.toPlayerIds(details.newKeyId).toTypedArray(),
            details.t,
            details.ttl,
            MPCSignerValidator.mpcAlgorithmToCppAlgorithm(details.algorithm),
            details.algorithm
        )
        return respond(message, details.newKeyId, Phase.CMP_ADD_USER, result)
    }

    /**
     * Joining device: takes the shares of the other players and starts the CMP setup rounds.
     */
    suspend fun cmpAddUser(message: MPCMessage): PayloadResponse? {
        val details = MPCSignerValidator.checkForMessageDetails(message)
        val tx = MPCSignerValidator.getTransaction(message)
        val algorithm = MPCSignerValidator.mpcAlgorithmToCppAlgorithm(details.algorithm)
        val shares = innerModels(message, InternalErrorCodes.CMP_ADD_USER_MISSING_SHARES) { sender, inner ->
            inner.cmpShares?.takeIf { it.isValid }?.apply { keyId = sender }
        }
        shares.forEach {
            if (it.t != details.t) throw InvalidData("Unexpected shares t", InternalErrorCodes.CMP_ADD_USER_UNEXPECTED_SHARES_T)
            if (it.ttl != details.ttl) throw InvalidData("Unexpected shares ttl", InternalErrorCodes.CMP_ADD_USER_UNEXPECTED_SHARES_TTL)
            if (it.algorithm != algorithm) throw InvalidData("Unexpected shares algorithm", InternalErrorCodes.CMP_ADD_USER_WRONG_ALGORITHM)
        }
        val result = mpcWrapper.cmpAddUser(tx, details.tenantId, shares.toTypedArray(), details.t, details.ttl, algorithm)
        return respond(message, tx, Phase.STORE_CMP_SETUP_COMMITMENTS, result)
    }

    fun cancelKeyCreation(keyId: String) {
        Logger.i("$deviceId - cancel key creation: $keyId")
        mpcWrapper.cancelKeyCreation(keyId)
    }

    // Signing

    /**
     * Answers with the keys of the transaction's signer cliques that hold this device and whose
     * share the device has; the server then sends MPC_START_SIGNING.
     */
    fun startSignersDiscovery(message: MPCMessage): PayloadResponse? {
        val transaction = validTransaction(message)
        val keyIds = transaction.discoveryKeyIds.filter { mpcWrapper.isKeyExists(MPCNameSpace.Main.namespace, it) }
        return respond(message, transaction.id, Phase.MPC_START_SIGNING, hashMapOf("txId" to transaction.id, "keyIds" to keyIds))
    }

    fun startSigning(message: MPCMessage): PayloadResponse? {
        val details = MPCSignerValidator.checkForMessageDetails(message)
        val transaction = validTransaction(message)
        MPCSignerValidator.checkValidAlgorithm(details.algorithm)
        val isEdDSA = SignatureAlgorithm.fromAlgorithm(details.algorithm).isEDDSA()
        val metaData = transaction.transactionMetaData
        val result = mpcWrapper.generateSignatureCommitment(
            transaction.keyId,
            transaction.id,
            transaction.metaDataJson,
            metaData.serializedPayloads(),
            metaData.serializedChainCode(),
            metaData.serializedPaths(),
            transaction.players.toPlayerIds(transaction.keyId).toTypedArray(),
            !isEdDSA,
            isEdDSA
        )
        val nextPhase = if (isEdDSA) Phase.STORE_EDDSA_SIGNING_COMMITMENTS else Phase.CMP_ONLINE_MTA_REQUEST
        return respond(message, transaction.id, nextPhase, result)
    }

    suspend fun cmpMTARequest(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val requests = innerModels(message, InternalErrorCodes.MISSING_CMP_MTA_REQUESTS) { sender, inner ->
            inner.cmpMtaRequests?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.CMP_ONLINE_MTA_RESPONSE, mpcWrapper.onCMPMTAMessage(tx, requests.toTypedArray()))
    }

    suspend fun cmpMTAResponse(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val responses = innerModels(message, InternalErrorCodes.MISSING_CMP_MTA_RESPONSES) { sender, inner ->
            inner.cmpMTAResponses?.takeIf { it.isValid }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.CMP_ONLINE_MTA_VERIFY, mpcWrapper.onCMPMTAMessageReply(tx, responses.toTypedArray()))
    }

    suspend fun cmpMTAVerify(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val deltas = innerModels(message, InternalErrorCodes.CMP_MTA_VERIFY_MISSING_CMP_DELTAS) { sender, inner ->
            inner.cmpDeltas?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.GET_CMP_SIGNATURE, mpcWrapper.getSis(tx, deltas.toTypedArray()))
    }

    suspend fun getCMPSignature(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val sis = innerModels(message, InternalErrorCodes.GET_CMP_SIGNATURE_MISSING_CMP_SIGNATURES) { sender, inner ->
            inner.cmpSignatures?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.SIGNATURE, mpcWrapper.getCMPSignature(tx, sis.toTypedArray()))
    }

    suspend fun storeEddsaSigningCommitments(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val commitments = innerModels(message, InternalErrorCodes.STORE_EDDSA_SIGNING_COMMITMENTS_MISSING_COMMITMENTS) { sender, inner ->
            inner.eddsaCommitments?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        val version = MPCSignerValidator.getInnerMessages(message).filterKeys { it != playerId }.values
            .minOf { MPCSignerValidator.checkVersion(it) }
        return respond(message, tx, Phase.R_BROADCAST, mpcWrapper.storeEddsaSignatureCommitments(tx, commitments.toTypedArray(), version))
    }

    suspend fun rBroadcast(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val decommitments = innerModels(message, InternalErrorCodes.R_BROADCAST_MISSING_RS) { sender, inner ->
            inner.mpcEDDSADecommitments?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.S_BROADCAST, mpcWrapper.onRBroadcast(tx, decommitments.toTypedArray()))
    }

    suspend fun sBroadcast(message: MPCMessage): PayloadResponse? {
        val tx = MPCSignerValidator.getTransaction(message)
        val sis = innerModels(message, InternalErrorCodes.S_BROADCAST_MISSING_SI) { sender, inner ->
            inner.mpcEDDSASi?.takeIf { it.isValid() }?.apply { keyId = sender }
        }
        return respond(message, tx, Phase.SIGNATURE, mpcWrapper.onSBroadcast(tx, sis.toTypedArray()))
    }

    // Takeover

    /**
     * Each co-signer sends `{"playerShares": {keyId: hex of its share encrypted to the takeover
     * key}, "chaincode": hex}`; the shares are decrypted with [encrypter] and grouped by key id.
     */
    suspend fun handleTakeoverMessage(
        message: MPCMessage,
        encrypter: RSAMemoryPasswordCryptoPreference,
    ): TakeoverData? {
        var chainCode: String? = null
        val cloudKeyShares = HashMap<String, MutableSet<String>>()
        innerModels(message, InternalErrorCodes.HANDLE_TAKEOVER_MESSAGE_MISSING_PLAYER_SHARES) { _, inner ->
            inner.playerShares?.takeIf { it.isValid }?.let { it to inner.chaincode?.chaincode }
        }.forEach { (shares, code) ->
            if (code.isNullOrEmpty()) {
                throw InvalidData("Missing chain code", InternalErrorCodes.HANDLE_TAKEOVER_MESSAGE_MISSING_CHAIN_CODE)
            }
            if (chainCode != null && chainCode != code) {
                throw InvalidData("Chain codes are not identical", InternalErrorCodes.HANDLE_TAKEOVER_MESSAGE_CHAIN_CODES_ARE_NOT_IDENTICAL)
            }
            chainCode = code
            shares.playerShares.forEach { (keyId, share) ->
                cloudKeyShares.getOrPut(keyId) { mutableSetOf() }.add(encrypter.decrypt(share.fromHexString()).toHexString())
            }
        }
        return TakeoverData(chainCode!!, cloudKeyShares)
    }
}
