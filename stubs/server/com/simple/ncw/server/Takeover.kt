// Stands in for the server's end-user takeover: hands the co-signer's key shares to the device, and to the app's backup kit.
package com.simple.ncw.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import stubs.mpc.MpcMath
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * request_end_user_takeover of [keys]: the request's parameters must carry the device's enroll
 * signature and not have expired. Gives the new requestId, and queues, on poll id requestId, the
 * KEYS_TAKEOVER_SHARES message: the co-signer's inner message `{"playerShares": {keyId: hex of its
 * share encrypted to publicKeyPem}, "chaincode": hex}`, each share the 32-byte scalar x_c.
 */
internal fun takeover(device: Server.Device, body: JsonObject, keys: List<Server.Key>): String {
    val params = body["requestParamsJson"]?.asString.orEmpty()
    val signature = body["paramSignature"]?.asString.orEmpty()
    if (device.cert?.verify(params.toByteArray(), signature.unhex()) != true) {
        throw ServerError(400, "the takeover request of ${device.id} is not signed by its certificate")
    }
    val request = JsonParser.parseString(params).asJsonObject
    if (request["expirationTimestamp"].asLong * 1000 < System.currentTimeMillis()) throw ServerError(400, "the takeover request expired")
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(
        Base64.getMimeDecoder().decode(request["publicKeyPem"].asString.lines().filter { !it.startsWith("-----") }.joinToString(""))
    ))
    // The device's RSAMemoryPasswordCryptoPreference decrypts with RSA-OAEP, SHA-256 and MGF1 SHA-256.
    val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
    cipher.init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
    val requestId = UUID.randomUUID().toString()
    val shares = mapOf(
        "playerShares" to keys.associate { it.keyId to cipher.doFinal(MpcMath.ser(it.session.share)).hex() },
        "chaincode" to device.wallet!!.chainCode.hex(),
    )
    val payload = mapOf(
        "phase" to "KEYS_TAKEOVER_SHARES", "transaction" to requestId, "recipients" to listOf(device.playerId),
        "messages" to mapOf(device.cosigner.id to innerMessage(gson.toJson(shares), device.cosigner.identity)),
    )
    device.queues.getOrPut(requestId) { ArrayDeque() }.add(mpcMessage("KEYS_TAKEOVER_SHARES", requestId, payload))
    return requestId
}

/** The app's backup kit of the co-signer's shares: `{chainCode, cloudKeyShares: {keyId: [hex share]}}`. */
internal fun cloudShares(wallet: Server.Wallet?): Any = mapOf(
    "chainCode" to wallet?.chainCode?.hex(),
    "cloudKeyShares" to wallet?.keys?.values?.filter { it.confirmed }?.associate { it.keyId to listOf(MpcMath.ser(it.session.share).hex()) }.orEmpty(),
)
