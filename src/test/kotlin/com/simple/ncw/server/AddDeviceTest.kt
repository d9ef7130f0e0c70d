/*
 * Runs the join-wallet flow across two device ids through the flutter_ncw channel: a generates one
 * READY key, and b asks to join. `request` sends b's request without blocking and waits until the
 * plugin reports the request id back to Flutter, so that a can approve that id.
 * FlutterSide.runUntil keeps work going until its condition holds or the timeout runs out. The
 * tests cover a full approval, where b ends with a's key ids and public keys, a stop before
 * approval, a stop once the provisioner is found, and approvals of unknown or empty request ids.
 */
package com.simple.ncw.server

import com.google.gson.JsonParser
import com.simple.ncw.example.FlutterSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** Adding a device through the plugin: device b joins the wallet of device a, with the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceTest {
    private val flutter = FlutterSide(RuntimeEnvironment.getApplication())
    private val a = UUID.randomUUID().toString()
    private val b = UUID.randomUUID().toString()

    /**
     * deviceId comes first in the map, so an arg with the same key would replace it.
     */
    private fun call(deviceId: String, method: String, vararg args: Pair<String, Any?>) =
        flutter.call("flutter_ncw", method, mapOf("deviceId" to deviceId, *args))

    /** A member of each JSON string of a reply. */
    private fun members(reply: FlutterSide.Reply?, name: String) =
        (reply!!.value as List<*>).map { JsonParser.parseString(it as String).asJsonObject[name].asString }

    /**
     * Finds the most recent call that the plugin made into Flutter with this method and returns
     * its arguments, or null.
     */
    private fun called(method: String) = flutter.calls.lastOrNull { it.first == method }?.second as Map<*, *>?

    private fun initialize(vararg deviceIds: String) = deviceIds.forEach {
        assertEquals(true, call(it, "initialize", "pritelioOptions" to mapOf("env" to "SANDBOX")).value)
    }

    private fun walletWithKeys() {
        initialize(a, b)
        // Generating one secp256k1 key must yield a single READY status.
        assertEquals(listOf("READY"), members(call(a, "generateMpcKeys", "algorithms" to listOf("MPC_ECDSA_SECP256K1")), "keyStatus"))
    }

    /** b asks to join without waiting; gives the request id and b's reply once it came. */
    private fun request(): Pair<String, () -> FlutterSide.Reply?> {
        var reply: FlutterSide.Reply? = null
        // The reply is stored when it comes; the lambda returned below reads it later, so callers
        // can wait on it with runUntil.
        flutter.send("flutter_ncw", "requestJoinExistingWallet", mapOf("deviceId" to b)) { reply = it }
        assertTrue(flutter.runUntil(30_000) { called("handleJoinWalletOnRequestId") != null })
        return called("handleJoinWalletOnRequestId")!!["requestId"] as String to { reply }
    }

    @Suppress("UNCHECKED_CAST")
    private fun publicKeys(deviceId: String) =
        (flutter.backend.command("keys", mapOf("deviceId" to deviceId)) as List<Map<String, Any?>>).map { it["publicKey"] }

    @Test
    fun theRequesterGetsReadyKeysOfTheApproversWallet() {
        walletWithKeys()
        val (requestId, joined) = request()

        val approved = call(a, "approveJoinWalletRequest", "requestId" to requestId)

        assertEquals(listOf("PROVISION_SETUP_COMPLETED"), members(approved, "status"))
        // The provisioner-found callback gets exactly b's device id.
        assertEquals(mapOf("deviceId" to b), called("handleJoinWalletOnProvisionerFound"))
        assertTrue(flutter.runUntil(30_000) { joined() != null })
        assertEquals(listOf("READY"), members(joined(), "keyStatus"))
        assertEquals(members(joined(), "keyId"), members(call(b, "getKeysStatus"), "keyId"))
        // The key ids reported by the approval are the ones b receives.
        assertEquals(members(approved, "provisionKeyId"), members(joined(), "keyId"))
        assertEquals(publicKeys(a), publicKeys(b))
    }

    @Test
    fun aStopBeforeAnApprovalEndsTheRequest() {
        initialize(b)
        val (_, joined) = request()

        // The stop itself succeeds at once; b's pending request then ends with STOPPED.
        assertEquals(true, call(b, "stopJoinWallet").value)

        assertTrue(flutter.runUntil(10_000) { joined() != null })
        assertEquals(listOf("STOPPED"), members(joined(), "keyStatus"))
    }

    @Test
    fun aStopOnceTheProvisionerIsFoundChangesNothing() {
        walletWithKeys()
        val (requestId, joined) = request()
        // Sent without waiting, so the stop below can be issued once the provisioner is found.
        flutter.send("flutter_ncw", "approveJoinWalletRequest", mapOf("deviceId" to a, "requestId" to requestId)) {}
        assertTrue(flutter.runUntil(30_000) { called("handleJoinWalletOnProvisionerFound") != null })

        assertEquals(true, call(b, "stopJoinWallet").value)

        assertTrue(flutter.runUntil(30_000) { joined() != null })
        // Stopping at this point must not undo the join: b still ends with READY keys.
        assertEquals(listOf("READY"), members(joined(), "keyStatus"))
    }

    @Test
    fun anApprovalOfAnUnknownOrEmptyRequestIdFails() {
        walletWithKeys()

        // An unknown id comes back as an ERROR status, while an empty id is a channel error; a's
        // key stays READY after both.
        assertEquals(listOf("ERROR"), members(call(a, "approveJoinWalletRequest", "requestId" to UUID.randomUUID().toString()), "status"))
        assertEquals("error", call(a, "approveJoinWalletRequest", "requestId" to "").errorCode)
        assertEquals(listOf("READY"), members(call(a, "getKeysStatus"), "keyStatus"))
    }
}
