/*
 * Signs transactions through the flutter_ncw channel after the @Before step has made an ECDSA and
 * an EdDSA key. It checks the outcome on both the plugin side and the server side. create
 * registers a transaction on the server over the server channel. The tests then either call
 * signTransaction and wait for its reply, or send it without waiting so they can stop it or change
 * the server's replies meanwhile. events counts the onEvent calls that name a transaction and a
 * status.
 */
package com.simple.ncw.server

import com.google.gson.JsonParser
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.transactions.TransactionSignatureStatus
import com.simple.ncw.example.FlutterSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64
import java.util.UUID

/** signTransaction and stopSignTransaction through the plugin, with the server stand-in, and the rules signing rests on. */
@RunWith(RobolectricTestRunner::class)
class SignTransactionTest {
    private val flutter = FlutterSide(RuntimeEnvironment.getApplication())
    private val deviceId = UUID.randomUUID().toString()
    /**
     * Every created transaction uses this same payload.
     */
    private val hash = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824"

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        flutter.call("flutter_ncw", method, mapOf("deviceId" to deviceId, *args), 90_000)

    private fun server(method: String, vararg args: Pair<String, Any?>) =
        flutter.call("server", method, mapOf("deviceId" to deviceId, *args)).value as Map<*, *>

    /**
     * The tests that stop or watch a signing create it with hold = true.
     */
    private fun create(algorithm: String = "MPC_ECDSA_SECP256K1", hold: Boolean = false) =
        server("createTransaction", "algorithm" to algorithm, "payload" to hash, "hold" to hold)["txId"] as String

    /** The status of a signTransaction reply. */
    private fun status(reply: FlutterSide.Reply) =
        JsonParser.parseString(reply.value as String).asJsonObject["transactionSignatureStatus"].asString

    /**
     * The status is matched in quotes, so it counts only as a whole JSON string value, not as part
     * of a longer one.
     */
    private fun events(txId: String, status: String) =
        flutter.calls.count { (method, args) -> method == "onEvent" && txId in args.toString() && "\"$status\"" in args.toString() }

    @Before
    fun keys() {
        call("initialize", "pritelioOptions" to mapOf("env" to "SANDBOX"))
        assertEquals(2, (call("generateMpcKeys", "algorithms" to listOf("MPC_ECDSA_SECP256K1", "MPC_EDDSA_ED25519")).value as List<*>).size)
    }

    @Test
    fun eachAlgorithmSignsAndTheServersCopyOfTheSignatureVerifies() {
        for (algorithm in listOf("MPC_ECDSA_SECP256K1", "MPC_EDDSA_ED25519")) {
            val txId = create(algorithm)
            val reply = call("signTransaction", "txId" to txId)

            assertEquals(txId, JsonParser.parseString(reply.value as String).asJsonObject["txId"].asString)
            assertEquals("COMPLETED", status(reply))
            assertEquals(true, server("signature", "txId" to txId)["verified"])
            // The SDK's own record for the transaction agrees with the reply.
            assertEquals(TransactionSignatureStatus.COMPLETED, Pritelio.getInstance(deviceId).getTransactionSignatureStatus(txId)?.transactionSignatureStatus)
            // Exactly one STARTED and one COMPLETED event per transaction; a repeated event fails
            // this.
            assertTrue(flutter.runUntil(5_000) { events(txId, "STARTED") == 1 && events(txId, "COMPLETED") == 1 })
        }
    }

    @Test
    fun stopEndsARunningSigningAndChangesNothingWithNoneRunning() {
        val txId = create(hold = true)
        var signed: FlutterSide.Reply? = null
        flutter.send("flutter_ncw", "signTransaction", mapOf("deviceId" to deviceId, "txId" to txId)) { signed = it }
        // Waits until the server reports the transaction POLLED, so the stop below meets a signing
        // that is running.
        assertEquals("POLLED", server("awaitSigning", "txId" to txId)["status"])

        assertEquals(true, call("stopSignTransaction").value)
        assertTrue(flutter.runUntil(10_000) { signed != null })
        assertEquals("STOPPED", status(signed!!))
        // Stopping on the device also marks the transaction FAILED on the server.
        assertTrue(flutter.runUntil(10_000) { server("signature", "txId" to txId)["status"] == "FAILED" })

        val calls = flutter.calls.size
        // A stop with no signing running still answers true and makes no call to the Flutter side.
        assertEquals(true, call("stopSignTransaction").value)
        assertEquals(calls, flutter.calls.size)
        assertEquals(TransactionSignatureStatus.STOPPED, Pritelio.getInstance(deviceId).getTransactionSignatureStatus(txId)?.transactionSignatureStatus)
    }

    @Test
    fun anUnknownTxIdTimesOut() {
        // A txId the server does not know never gets signed, and the reply is TIMEOUT.
        assertEquals("TIMEOUT", status(call("signTransaction", "txId" to UUID.randomUUID().toString())))
    }

    @Test
    fun aMessageForAnotherTxIdIsIgnored() {
        val txId = create(hold = true)
        val other = create()
        var polls = 0
        flutter.server = { request ->
            if ("\"poll_mpc_msg\"" in request && txId in request && polls++ == 0) {
                flutter.backend.handle(request.replace(txId, other))
            } else {
                flutter.backend.handle(request)
            }
        }
        var signed: FlutterSide.Reply? = null
        flutter.send("flutter_ncw", "signTransaction", mapOf("deviceId" to deviceId, "txId" to txId)) { signed = it }
        // More than two polls shows that the device went on polling for its own txId after the
        // reply about other.
        assertTrue(flutter.runUntil(10_000) { polls > 2 })

        // The other transaction was never signed, and the held one never reported STARTED.
        assertEquals("POLLED", server("signature", "txId" to other)["status"])
        assertEquals(0, events(txId, "STARTED"))
        call("stopSignTransaction")
        assertTrue(flutter.runUntil(10_000) { signed != null })
        assertEquals("STOPPED", status(signed!!))
    }

    @Test
    fun aCosignerMessageWithABadInnerSignatureFailsTheSigning() {
        val txId = create()
        var tampered = false
        flutter.server = { request ->
            val reply = flutter.backend.handle(request)
            val json = JsonParser.parseString(reply).takeIf { it.isJsonObject }?.asJsonObject
            val message = json?.get("response")?.takeIf { it.isJsonObject }?.asJsonObject
            if (tampered || message == null) reply else {
                // rawMessage is split at the dots into header, claims and signature parts; only
                // the first two are kept.
                val (header, claims) = message["rawMessage"].asString.split(".")
                val text = String(Base64.getUrlDecoder().decode(claims))
                val sig = Regex("\"sig\":\"([0-9a-f]+)\"").find(text)!!.groupValues[1]
                // Reversing the hex of the inner sig keeps its length and digits but changes its
                // value. The claims are then re-encoded as base64url without padding.
                val bad = Base64.getUrlEncoder().withoutPadding().encodeToString(text.replace(sig, sig.reversed()).toByteArray())
                // The outer signature part is left empty.
                message.addProperty("rawMessage", "$header.$bad.")
                // Only the first reply with an object response is changed; later replies pass
                // through.
                tampered = true
                json.toString()
            }
        }

        assertEquals("ERROR", status(call("signTransaction", "txId" to txId)))
        assertTrue(tampered)
        assertTrue(flutter.runUntil(10_000) { server("signature", "txId" to txId)["status"] == "FAILED" })
        // The server holds no verified signature for the transaction.
        assertFalse(server("signature", "txId" to txId)["verified"] == true)
    }
}
