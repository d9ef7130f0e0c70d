/*
 * Routes Api calls through a recording message handler registered for one device. It then checks
 * the JSON envelope sent out and how replies, error texts, timeouts and retries turn into Response
 * objects. Each test sets answer to decide how the handler replies to every outgoing payload.
 */
package com.pritelio.sdk.bl.core.server

import com.google.gson.JsonParser
import com.pritelio.sdk.bl.core.MultiDeviceManager
import androidkeystore.AndroidKeyStoreProvider
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.mpc.MPCResponse
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.PayloadResponse
import com.pritelio.sdk.bl.core.mpc.Phase
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.messages.PritelioMessageHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The server envelope: what leaves through the device's message handler and how its answer is read.
 */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val deviceId = "api-device"
    /**
     * Holds every outgoing payload in send order; its size also drives the retry test.
     */
    private val sent = mutableListOf<String>()
    /**
     * By default, neither a reply nor an error is ever given.
     */
    private var answer: (String, (String?) -> Unit, (String?) -> Unit) -> Unit = { _, _, _ -> }

    /**
     * A request with a one-second timeout, used by the timeout test.
     */
    @RequestTimeout(timeout = 1, unit = TimeUnit.SECONDS)
    private class QuickRequest : Request("quick", hashMapOf())

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        /**
         * The physical device id sent in each header comes from this manager, as the first test
         * compares.
         */
        MultiDeviceManager.initialize(RuntimeEnvironment.getApplication())
        OutgoingMessagesManager.setMessageHandler(deviceId, object : PritelioMessageHandler {
            override fun handleOutgoingMessage(payload: String, responseCallback: (String?) -> Unit, errorCallback: (String?) -> Unit) {
                sent.add(payload)
                // The payload is recorded before answer runs, so answer sees a count that includes
                // the current send.
                answer(payload, responseCallback, errorCallback)
            }
        })
    }

    private fun api() = Api.with(StorageManager.get(RuntimeEnvironment.getApplication(), deviceId))

    @Test
    fun requestLeavesAsMethodHeadersParamsAndReplyIsReadAsItsType() = runBlocking {
        // R_BROADCAST arrives as a string and must be read back as the MessageType enum.
        answer = { _, reply, _ -> reply("""{"id":"m1","txId":"tx1","type":"R_BROADCAST","iat":5,"rawMessage":"a.b."}""") }

        val response = api().pollMPCMessage(MPCMessageRequestBody("tx1")).execute()

        val json = JsonParser.parseString(sent.single()).asJsonObject
        assertEquals("poll_mpc_msg", json["method"].asString)
        assertEquals(deviceId, json["headers"].asJsonObject["deviceId"].asString)
        assertEquals(MultiDeviceManager.getInstance().physicalDeviceId, json["headers"].asJsonObject["physicalDeviceId"].asString)
        assertEquals("tx1", json["params"].asJsonArray[0].asJsonObject["txId"].asString)
        assertTrue(response.isSuccessful)
        assertEquals("m1", response.body()?.id)
        assertEquals(MessageType.R_BROADCAST, response.body()?.type)
    }

    @Test
    fun errorReplyGivesItsCodeAndPlainErrorTextGivesNoCode() = runBlocking {
        answer = { _, _, error -> error("""{"code":1004,"message":"invalid physical device id"}""") }
        val coded = api().getAllKeys().execute()
        answer = { _, _, error -> error("handleOutgoingMessage notImplemented") }
        val plain = api().getAllKeys().execute()

        assertFalse(coded.isSuccessful)
        // A JSON error body yields its numeric code, 1004, and is recognised as an invalid
        // physical device id.
        assertEquals(1004, coded.code())
        assertTrue(coded.error!!.isInvalidPhysicalDeviceId())
        assertFalse(plain.isSuccessful)
        // Error text that is not JSON gives no code, and the text itself becomes the error
        // message.
        assertNull(plain.code())
        assertEquals("handleOutgoingMessage notImplemented", plain.error?.message)
    }

    @Test
    fun callWithoutReplyTimesOutAndALateReplyIsDropped() = runBlocking {
        var late: ((String?) -> Unit)? = null
        answer = { _, reply, _ -> late = reply }

        // With no reply, execute returns after QuickRequest's one-second timeout.
        val response = Api.RequestCall<SuccessResponse>(deviceId, QuickRequest(), SuccessResponse::class.java, 0).execute()
        // Calling the captured reply after the timeout must neither change the returned response
        // nor throw.
        late!!.invoke("""{"success":true}""")

        assertFalse(response.isSuccessful)
        assertEquals("timeout", response.error?.message)
    }

    @Test
    fun enqueuedBroadcastIsSentAgainWhileItFailsWithoutCode() {
        // On the first two sends sent.size is 1 and then 2, so both fail with plain text and no
        // code; the third send, at size 3, succeeds.
        answer = { _, reply, error -> if (sent.size < 3) error("no connection") else reply("""{"success":true}""") }
        val done = CountDownLatch(1)
        var result: Response<BroadcastMPCMessageResponse>? = null
        val message = MPCBroadcastMessage(PayloadResponse(MPCResponse("1", "key1", Phase.GENERATE_SETUP_PROOFS)), false, true)

        api().broadcastMPCMessage(message, 3).enqueue(object : Callback<BroadcastMPCMessageResponse> {
            override fun onResponse(res: Response<BroadcastMPCMessageResponse>) {
                result = res
                done.countDown()
            }

            override fun onFailure(t: Throwable?, error: ErrorResponse?) = done.countDown()
        })

        // Either callback opens the latch, and five seconds bound the whole retry sequence.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(true, result?.body()?.success)
        // There are exactly three sends: nothing more is sent after the success.
        assertEquals(3, sent.size)
        val msg = JsonParser.parseString(sent[0]).asJsonObject["params"].asJsonArray[0].asJsonObject
        assertEquals("GENERATE_SETUP_PROOFS", msg["msg"].asJsonObject["payload"].asJsonObject["phase"].asString)
        // The broadcast goes out with its payload phase under msg and with poll set to true.
        assertTrue(msg["poll"].asBoolean)
    }
}
