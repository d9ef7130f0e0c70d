/*
 * Checks the full private keys the plugin returns from takeover and exportFullKeys, and a key
 * derived from one with deriveAssetKey, against what the server side holds for the device.
 * generate initializes the SDK and makes keys through the flutter_ncw channel. The server's
 * cloudShares command supplies the chain code and cloud key shares. assertFullKeysOfTheServersKeys
 * compares each returned key with the server's public key and chain code. One test drives the
 * SDK's TakeoverMessageHandler directly instead of going through the plugin.
 */
package com.simple.ncw.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCSignerFactory
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.takeover.TakeoverData
import com.pritelio.sdk.bl.takeover.TakeoverMessageHandler
import com.pritelio.sdk.bl.takeover.TakeoverMessageHandlerCallback
import com.simple.ncw.example.FlutterSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.mpc.MpcMath
import java.util.UUID

/** takeover, exportFullKeys and deriveAssetKey through the plugin, with the server stand-in behind the Flutter side. */
@RunWith(RobolectricTestRunner::class)
class TakeoverExportTest {
    private val flutter = FlutterSide(RuntimeEnvironment.getApplication())
    private val deviceId = UUID.randomUUID().toString()

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        flutter.call("flutter_ncw", method, mapOf("deviceId" to deviceId, *args))

    private fun server(method: String) = flutter.backend.command(method, mapOf("deviceId" to deviceId))

    private fun generate(vararg algorithms: String) {
        assertEquals(true, call("initialize", "pritelioOptions" to mapOf("env" to "SANDBOX")).value)
        call("generateMpcKeys", "algorithms" to algorithms.toList())
    }

    private fun fullKeys(reply: FlutterSide.Reply): List<JsonObject> =
        (reply.value as List<*>).map { JsonParser.parseString(it as String).asJsonObject }

    /** Each full key's xprv holds the private key of the key's public key on the server, and the wallet's chain code; its xpub is that public key's. */
    private fun assertFullKeysOfTheServersKeys(keys: List<JsonObject>) {
        // The chain code is the one the server's cloudShares command reports, hex-decoded.
        val chainCode = MpcMath.unhex((server("cloudShares") as Map<*, *>)["chainCode"] as String)
        @Suppress("UNCHECKED_CAST")
        val publicKeys = (server("keys") as List<Map<String, Any?>>).associate { it["keyId"] to it["publicKey"] as String }
        // The returned keys must cover exactly the server's keyIds, with none missing or extra.
        assertEquals(publicKeys.keys, keys.map { it["keyId"].asString }.toSet())
        for (key in keys) {
            val publicKey = MpcMath.unhex(publicKeys.getValue(key["keyId"].asString))
            val (alg, privateKey, decodedChainCode) = MpcMath.decodeExtendedPrivate(key["privateKey"].asString)!!
            // mul of the decoded private key must give the server's public key, for the algorithm
            // the xprv names.
            assertEquals(MpcMath.hex(publicKey), MpcMath.hex(MpcMath.mul(alg, MpcMath.num(privateKey))))
            assertEquals(MpcMath.hex(chainCode), MpcMath.hex(decodedChainCode))
            // For EdDSA the public key in the xpub gets a leading zero byte; the ECDSA key is used
            // as the server holds it.
            val xpubKey = if (alg == MpcMath.EDDSA) byteArrayOf(0) + publicKey else publicKey
            assertEquals(MpcMath.encodeExtended(alg, xpubKey, chainCode, false), key["publicKey"].asString)
        }
    }

    @Test
    fun takeoverAnswersTheFullKeyOfEachKey() {
        generate("MPC_ECDSA_SECP256K1", "MPC_EDDSA_ED25519")

        assertFullKeysOfTheServersKeys(fullKeys(call("takeover")))
    }

    @Test
    fun exportFullKeysWithTheCloudSharesAnswersTheFullKeys() {
        generate("MPC_ECDSA_SECP256K1", "MPC_EDDSA_ED25519")
        val kit = server("cloudShares") as Map<*, *>

        // The chain code and shares go to the plugin exactly as the server returned them.
        assertFullKeysOfTheServersKeys(fullKeys(call("exportFullKeys", "chainCode" to kit["chainCode"], "cloudKeyShares" to kit["cloudKeyShares"])))
    }

    @Test
    fun exportFullKeysWithoutAChainCodeGivesEachKeyTheError() {
        generate("MPC_ECDSA_SECP256K1", "MPC_EDDSA_ED25519")
        val kit = server("cloudShares") as Map<*, *>

        val keys = fullKeys(call("exportFullKeys", "chainCode" to "", "cloudKeyShares" to kit["cloudKeyShares"]))
        // Each of the two keys carries an error with code 405. A key without an error object gives
        // null here and fails the assert.
        assertEquals(listOf(405, 405), keys.map { (it["error"] as? JsonObject)?.get("errorCode")?.asInt })
    }

    @Test
    fun aTakeoverMessageOfAnotherTypeEndsInTheErrorCallback() {
        assertEquals(true, call("initialize", "pritelioOptions" to mapOf("env" to "SANDBOX")).value)
        val app = RuntimeEnvironment.getApplication()
        // The signer is made straight from the SDK's factory for this deviceId, after initialize,
        // so the handler runs without the plugin.
        val signer = MPCSignerFactory.instance.create(app, deviceId, MPCWrapper(), StorageManager.get(app, deviceId).keyedSignatureProvider)
        val ends = mutableListOf<String>()

        TakeoverMessageHandler(signer, RSAMemoryPasswordCryptoPreference(app, deviceId, "takeover"),
            arrayOf(MPCMessage(id = "m1", messageType = MessageType.MPC_START_SIGNING)), object : TakeoverMessageHandlerCallback {
                override fun isMessageHandled(message: MPCMessage) = false
                override fun onBeginHandleMessage(message: MPCMessage) {}
                override fun onCompleteHandleMessage(message: MPCMessage, takeoverData: TakeoverData) { ends += "complete ${message.id}" }
                override fun onErrorHandleMessage(message: MPCMessage) { ends += "error ${message.id}" }
                override fun onFailure() { ends += "failure" }
            }).run()

        // Only the error callback fires, once, for m1; neither onCompleteHandleMessage nor
        // onFailure is reached.
        assertEquals(listOf("error m1"), ends)
    }

    @Test
    fun deriveAssetKeyOfTheTakeoverKeyGivesTheBip44Key() {
        generate("MPC_ECDSA_SECP256K1")
        val xprv = fullKeys(call("takeover")).single()["privateKey"].asString
        // The BIP-44 parts are passed as strings.
        val params = mapOf("coinType" to "60", "account" to "1", "change" to "0", "index" to "5")

        val keyData = JsonParser.parseString(call("deriveAssetKey", "extendedPrivateKey" to xprv, "bip44DerivationParams" to params).value as String).asJsonObject
        val (alg, key, chainCode) = MpcMath.decodeExtendedPrivate(xprv)!!
        // The first three parts are hardened by adding 0x80000000, so 44 becomes 2147483692;
        // change and index stay plain.
        val path = listOf(44 + HARDENED, 60 + HARDENED, 1 + HARDENED, 0L, 5L)
        // The derived key, serialized and hex-encoded, must equal the data member of the reply.
        assertEquals(MpcMath.hex(MpcMath.ser(MpcMath.deriveKey(alg, MpcMath.num(key), chainCode, path))), keyData["data"].asString)
    }

    private companion object {
        const val HARDENED = 0x80000000L
    }
}
