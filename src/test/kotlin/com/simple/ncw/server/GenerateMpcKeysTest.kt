/*
 * Runs key generation for one ECDSA key through the flutter_ncw channel. It checks the plugin's
 * reply against the server side's records and log upload. It also checks how a wrong cosigner
 * certificate or a server error code ends the setup. generate initializes the SDK for the test's
 * deviceId, which must answer true before keys are requested.
 */
package com.simple.ncw.server

import com.google.gson.JsonParser
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.events.PritelioError
import com.simple.ncw.example.FlutterSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

/** generateMpcKeys through the plugin, with the server stand-in behind the Flutter side. */
@RunWith(RobolectricTestRunner::class)
class GenerateMpcKeysTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flutter = FlutterSide(app)
    private val deviceId = UUID.randomUUID().toString()

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        flutter.call("flutter_ncw", method, mapOf("deviceId" to deviceId, *args))

    /** keyId to keyStatus of the KeyDescriptor JSON strings of a reply. */
    private fun descriptors(reply: FlutterSide.Reply): Map<String, String> = (reply.value as List<*>)
        .map { JsonParser.parseString(it as String).asJsonObject }.associate { it["keyId"].asString to it["keyStatus"].asString }

    private fun generate(): Map<String, String> {
        assertEquals(true, call("initialize", "pritelioOptions" to mapOf("env" to "SANDBOX")).value)
        return descriptors(call("generateMpcKeys", "algorithms" to listOf("MPC_ECDSA_SECP256K1")))
    }

    @Test
    fun keysAreReadyUnderTheServersKeyIdsAndLogsUpload() {
        val keys = generate()

        @Suppress("UNCHECKED_CAST")
        val server = flutter.backend.command("keys", mapOf("deviceId" to deviceId)) as List<Map<String, Any?>>
        // The plugin reports each key as READY under the same keyId the server holds.
        assertEquals(server.associate { it["keyId"] to "READY" }, keys)
        assertEquals(true, server.single()["confirmed"])
        assertEquals(keys, descriptors(call("getKeysStatus")))
        // The key material was stored through the Flutter side's store call, and events were sent
        // to onEvent.
        assertTrue(flutter.calls.any { it.first == "store" } && flutter.calls.any { it.first == "onEvent" })
        var sent: Boolean? = null
        Pritelio.sendLogs(app, deviceId) { sent = it }
        assertTrue(flutter.runUntil(10_000) { sent != null })
        assertEquals(true, sent)
        // Exactly one upload of logs for this device reached the server.
        assertEquals(1, (flutter.backend.command("device", mapOf("deviceId" to deviceId)) as Map<*, *>)["logs"])
    }

    @Test
    fun roundMessagesOfACosignerOfAnotherCaAreRefused() {
        // A cosigner certificate issued by the production CA is put on the sandbox server, so its
        // round messages are refused and the key ends in ERROR.
        flutter.backend.pki("sandbox").cosigner = Ca(
            File("src/main/assets/environments/production/ca_trusted.txt"), File("stubs/server/ca/production/ca_trusted.key")
        ).issueNew("CN=cosigner")

        assertEquals(listOf("ERROR"), generate().values.toList())
    }

    @Test
    fun anErrorCodeReplyEndsTheSetupWithItsErrorAndIsReported() {
        // Every broadcast_mpc_msg request fails with server error 1004; all other requests go to
        // the backend as usual.
        flutter.server = { request ->
            if ("\"broadcast_mpc_msg\"" in request) throw ServerError(1004, "unknown physical device") else flutter.backend.handle(request)
        }

        assertEquals(listOf("ERROR"), generate().values.toList())
        // The trailing comma makes the match end with the code, so a longer code that begins with
        // the same digits does not count.
        val error = "\"errorCode\":${PritelioError.InvalidPhysicalDeviceId.errorCode},"
        assertTrue(flutter.runUntil(5_000) { flutter.calls.any { (method, args) -> method == "onEvent" && "\"ERROR\"" in args.toString() && error in args.toString() } })
        // The reported error shows up on the server as a nonzero events count for the device.
        assertTrue(flutter.runUntil(10_000) { (flutter.backend.command("device", mapOf("deviceId" to deviceId)) as Map<*, *>)["events"] != 0 })
    }
}
