/*
 * Runs onboarding flow steps and AuthRepo calls for a random device id against a per-device
 * message handler that `serve` installs with canned replies keyed by request method. Each test
 * installs its replies, seeds StorageManager state, runs one call and then checks the recorded
 * request payloads and the key descriptors held in memory storage. Most tests assert as soon as
 * the call returns, so those calls must finish their callbacks on the calling thread. The
 * add-device test instead waits on a latch, because its progress arrives through polling.
 */
package com.pritelio.sdk.bl.flow

import androidkeystore.AndroidKeyStoreProvider
import android.content.Context
import android.os.Bundle
import com.google.gson.JsonParser
import com.pritelio.sdk.adddevice.JoinWalletManager
import com.pritelio.sdk.adddevice.PritelioJoinWalletHandler
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.OutgoingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.messages.PritelioMessageHandler
import com.pritelio.sdk.recover.PassphraseManager
import com.pritelio.sdk.recover.PritelioPassphraseResolver
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Flow steps and AuthRepo against a fake server that answers each request method with a fixed
 * reply (any other method gets an error reply).
 */
@RunWith(RobolectricTestRunner::class)
class FlowRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A fresh UUID for each test instance keeps storage and the handler registration of one test
     * apart from the others.
     */
    private val deviceId = UUID.randomUUID().toString()
    /**
     * Synchronized because the add-device test's polling can record requests from other threads.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private lateinit var storageManager: StorageManager

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        MultiDeviceManager.initialize(context)
        storageManager = StorageManager.get(context, deviceId)
    }

    private fun serve(vararg replies: Pair<String, String>) {
        OutgoingMessagesManager.setMessageHandler(deviceId, object : PritelioMessageHandler {
            override fun handleOutgoingMessage(
                payload: String,
                responseCallback: (response: String?) -> Unit,
                errorCallback: (error: String?) -> Unit
            ) {
                requests.add(payload)
                val method = JsonParser.parseString(payload).asJsonObject["method"].asString
                // `let(responseCallback)` yields Unit, never null, so the elvis branch runs only
                // when no reply is mapped for the method; with duplicate methods in `replies`, the
                // last pair wins.
                replies.toMap()[method]?.let(responseCallback) ?: errorCallback("""{"code":500,"message":"$method"}""")
            }
        })
    }

    /**
     * Matches the quoted method name anywhere in the payload, not only in its "method" member.
     */
    private fun sent(method: String) = requests.filter { "\"$method\"" in it }

    /**
     * Reads the in-memory descriptor set, which is empty when nothing has been stored.
     */
    private fun descriptors(): Set<KeyDescriptor> = storageManager.keyDescriptorMemorySet.valueOrDefault(hashSetOf())

    /**
     * The count is read right after startFlow returns, so only completions made synchronously are
     * counted; 1 means the flow ended exactly once.
     */
    private fun runOnboarding(bundle: Bundle): Int {
        var completions = 0
        Flow.Onboarding.setOnCompleteListener { completions++ }
        Flow.Onboarding.startFlow(context, storageManager, bundle)
        return completions
    }

    @Test
    fun stepThatAbortsEndsTheFlowWithoutGoingOn() {
        serve()
        // Marks registration as already started, so only the flow steps after it can run.
        storageManager.startedRegistration.set(true)

        // createSigningKeys has no algorithms: it aborts, and must not request the MPC setup.
        assertEquals(1, runOnboarding(Bundle()))
        // The flow must stop at the aborting step, so no request for the MPC setup is ever sent.
        assertTrue(sent("request_mpc_setup").isEmpty())
    }

    @Test
    fun failedRegistrationReportsErrorsForThisDeviceAndIsRunAgainNextTime() {
        serve()
        // No replies are served, so every request gets the error reply and registration fails for
        // this algorithm.
        storageManager.algorithms.set(setOf(Algorithm.MPC_ECDSA_SECP256K1))
        val bundle = Bundle().apply { putSerializable(Flow.ALGORITHMS, arrayListOf(Algorithm.MPC_ECDSA_SECP256K1)) }

        assertEquals(1, runOnboarding(bundle))
        // After the failure the flag is cleared, so the next onboarding starts registration again.
        assertFalse(storageManager.startedRegistration.value())
        assertTrue(descriptors().any { it.algorithm == Algorithm.MPC_ECDSA_SECP256K1 && it.keyStatus == KeyStatus.ERROR })
    }

    @Test
    fun resumeRegisterRecordsTheServerKeysAsRequestedSetup() {
        // The server names the algorithm MPC_CMP_EDDSA_ED25519 and answers with its key id; the
        // SDK's MPC_EDDSA_ED25519 must be sent under that name and stored with the returned id.
        serve("request_mpc_setup" to """{"status":{"MPC_CMP_EDDSA_ED25519":"key-1"}}""")
        storageManager.algorithms.set(setOf(Algorithm.MPC_EDDSA_ED25519))
        var registered = false

        AuthRepo(context).resumeRegister(deviceId) { success, _, _ -> registered = success }

        assertTrue(registered)
        assertTrue("MPC_CMP_EDDSA_ED25519" in sent("request_mpc_setup").single())
        assertTrue(descriptors().any {
            it.keyId == "key-1" && it.algorithm == Algorithm.MPC_EDDSA_ED25519 && it.keyStatus == KeyStatus.REQUESTED_SETUP
        })
        // A successful setup request also sets this flag in storage.
        assertTrue(storageManager.requestedMpcSetup.value())
    }

    @Test
    fun failedSetupRequestIsNotRegistered() {
        serve()
        // Starts as null, so checking false also proves the callback ran.
        var registered: Boolean? = null

        AuthRepo(context).resumeRegister(deviceId) { success, _, _ -> registered = success }

        assertEquals(false, registered)
        // A failed request must leave no descriptor marked as set up.
        assertTrue(descriptors().none { it.keyStatus == KeyStatus.REQUESTED_SETUP })
    }

    @Test
    fun recoveryRegistrationDownloadsTheBackupAndResolvesItsPassphrase() {
        serve(
            "enter_recovery_state" to """{"success":true}""",
            "get_backup" to """{"backupId":"b","passphraseId":"pass-1","keys":[{"keyId":"key-1","algorithm":"MPC_CMP_ECDSA_SECP256K1"}]}"""
        )
        // These two flags are set beforehand; with only the two recovery methods served, any other
        // request would get the error reply.
        storageManager.isDownloadedServiceCertificates.set(true)
        storageManager.isEnrolledPlayer.set(true)
        // The resolver gives "secret" only for pass-1, the passphraseId that get_backup returns;
        // any other id resolves to null.
        PassphraseManager.setPassphraseResolver(deviceId, object : PritelioPassphraseResolver {
            override fun resolve(passphraseId: String, callback: (passphrase: String?) -> Unit) =
                callback(if (passphraseId == "pass-1") "secret" else null)
        })
        var registered = false

        AuthRepo(context).register(deviceId, "sandbox", Bundle().apply { putBoolean(Flow.SHOULD_RECOVER_KEYS, true) }) { success, _, _ ->
            registered = success
        }

        assertTrue(registered)
        // The keys listed in the backup reply end up as the stored backup keys.
        assertEquals("key-1", storageManager.backUpKeys.value().single().keyId)
        assertEquals("secret", storageManager.passphrase.value())
    }

    @Test
    fun joiningDeviceRequestsTheMpcAddDeviceOnceAProvisionerIsFound() {
        // The poll reply names this device as dstDevice and "approver" as srcDevice, with one
        // algorithm to add.
        serve(
            "request_add_device_setup" to """{"requestId":"req-1"}""",
            "poll_add_device_msg" to """{"id":"m","status":"PROVISIONER_FOUND","dstDevice":"$deviceId","srcDevice":"approver","algorithms":["MPC_CMP_ECDSA_SECP256K1"]}""",
            "request_mpc_add_device" to """{"status":{"MPC_CMP_ECDSA_SECP256K1":"new-key"}}"""
        )
        val handlerCalls = Collections.synchronizedList(mutableListOf<String>())
        // Records the handler callbacks in the order they arrive, so the check below also fixes
        // their order.
        JoinWalletManager.setHandler(deviceId, object : PritelioJoinWalletHandler {
            override fun onRequestId(requestId: String) { handlerCalls.add(requestId) }
            override fun onProvisionerFound() { handlerCalls.add("found") }
        })
        val done = CountDownLatch(1)
        var success = false

        AuthRepo(context).resumeAddDevice(deviceId) { ok, _, _ ->
            success = ok
            done.countDown()
        }

        // Unlike the other tests, this one waits, because the provisioner is found through
        // polling.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertTrue(success)
        assertEquals(listOf("req-1", "found"), handlerCalls)
        assertEquals("req-1", storageManager.addDeviceRequestId.value())
        val body = sent("request_mpc_add_device").single()
        // The MPC add-device request must carry srcDevice from the poll reply as srcDeviceId, and
        // the requestId from the first reply.
        assertTrue("\"srcDeviceId\":\"approver\"" in body && "\"requestId\":\"req-1\"" in body)
        assertTrue(descriptors().any { it.keyId == "new-key" && it.keyStatus == KeyStatus.REQUESTED_SETUP })
    }
}
