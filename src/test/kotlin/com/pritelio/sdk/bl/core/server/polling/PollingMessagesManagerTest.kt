/*
 * Tests message polling against a handler registered for one device id, which records every
 * outgoing JSON payload and answers each one, after a short pause, with whatever the mutable
 * `answer` function returns for that request's method. The first test lets the poll return one MPC
 * message a single time. It then checks that the message reaches the listener registered for its
 * transaction, and that marking it handled sends exactly one acknowledgement. The second test
 * answers key-status polls until both keys are confirmed and checks that the callback runs once.
 * `setUp` must run first, because it registers the handler and initializes MultiDeviceManager.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.google.gson.JsonParser
import com.pritelio.sdk.bl.core.MultiDeviceManager
import androidkeystore.AndroidKeyStoreProvider
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessageError
import com.pritelio.sdk.bl.core.server.OutgoingMessagesManager
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.incoming.MPCMessageCallback
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.messages.PritelioMessageHandler
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Polled messages reach the flow that listens for them, and polls end with their answer.
 */
@RunWith(RobolectricTestRunner::class)
class PollingMessagesManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val deviceId = "polling-device"
    /**
     * The handler runs on polling threads while the test thread reads, so the list is
     * synchronized; iterating it still needs its lock, which `sentMethods` takes.
     */
    private val sent = Collections.synchronizedList(mutableListOf<String>())
    /**
     * By default every request is answered with the JSON text null, so polls find nothing to
     * deliver and acks get an empty reply.
     */
    private var answer: (String) -> String = { "null" }

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        MultiDeviceManager.initialize(context)
        OutgoingMessagesManager.setMessageHandler(deviceId, object : PritelioMessageHandler {
            override fun handleOutgoingMessage(payload: String, responseCallback: (String?) -> Unit, errorCallback: (String?) -> Unit) {
                sent.add(payload)
                // Each reply is held back 20 ms on the calling thread, which limits how quickly
                // repeated polls can come back.
                Thread.sleep(20)
                // The reply is chosen by the payload's "method" member; a payload that is not a
                // JSON object with a string "method" makes Gson throw here.
                responseCallback(answer(JsonParser.parseString(payload).asJsonObject["method"].asString))
            }
        })
    }

    /**
     * Copies and parses all recorded payloads while holding the list's lock, so a request added
     * concurrently cannot break the iteration.
     */
    private fun sentMethods() = synchronized(sent) { sent.map { JsonParser.parseString(it).asJsonObject } }

    @Test
    fun polledMessageReachesItsListenerAndIsAckedOnceHandled() {
        // Makes poll_mpc_msg deliver the message only on the first poll; later polls and every
        // other method, ack_mpc_msg included, get null.
        var delivered = false
        answer = { method ->
            if (method == "poll_mpc_msg" && !delivered) {
                delivered = true
                """{"id":"m1","txId":"tx1","type":"R_BROADCAST","iat":1,"rawMessage":"a.b."}"""
            } else "null"
        }
        // Released by the listener callback on the polling side; the await below gives up after 5
        // s.
        val received = CountDownLatch(1)
        val manager = IncomingMessagesManager.getInstance(deviceId)
        manager.getMPCListener("tx1", callback = object : MPCMessageCallback {
            override fun handleIncomingMessage(mpcMessages: Array<MPCMessage>) {
                // Marking the message handled is what must cause the ack_mpc_msg request checked
                // at the end.
                manager.updateMessageToHandled(mpcMessages.single().id) {}
                received.countDown()
            }

            override fun handleInvalidMessage(message: MPCMessage) {}
            override fun stopMPCFlow(error: MPCMessageError) {}
        })

        PollingMessagesManager.listenForMPCMessages(context, deviceId, "tx1", pending = true)

        assertTrue(received.await(5, TimeUnit.SECONDS))
        // Leaves time for the ack request to go out before polling stops; `single` below then
        // fails on zero or several acks.
        Thread.sleep(300)
        PollingMessagesManager.stopPollingMessages(deviceId, "tx1")
        val ack = sentMethods().single { it["method"].asString == "ack_mpc_msg" }
        // The ack carries the transaction id in the first object of its params array.
        assertEquals("tx1", ack["params"].asJsonArray[0].asJsonObject["txId"].asString)
    }

    @Test
    fun keyConfirmationIsHandedOnOnceEveryKeyIsConfirmed() {
        var polls = 0
        // k2 turns confirmed only from the third poll: ++polls gives 1 and 2 (not > 2), then 3, so
        // the first two answers keep one key unconfirmed.
        answer = { """[{"keyId":"k1","confirmed":true},{"keyId":"k2","confirmed":${++polls > 2}}]""" }
        val done = CountDownLatch(1)
        val answers = mutableListOf<List<GetAllKeysResponse>?>()

        PollingMessagesManager.listenForPollKeyConfirmation(context, deviceId, listOf("k1", "k2")) {
            answers.add(it)
            done.countDown()
        }

        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Waits for any extra callback so that the size check catches a second delivery.
        Thread.sleep(200)
        assertEquals(1, answers.size)
        assertTrue(answers.single()!!.all { it.confirmed == true })
        // The first poll must list the key ids in the given order under params[0].txIds.
        assertEquals(listOf("k1", "k2"), sentMethods().first()["params"].asJsonArray[0].asJsonObject["txIds"].asJsonArray.map { it.asString })
    }
}
