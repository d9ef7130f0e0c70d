/*
 * Checks that PritelioEventHandlerImpl, called from a background thread, passes an event to
 * Flutter as an onEvent method call handled on the main thread. The call carries eventType, which
 * is KeyCreationEvent for this event, the device id and the event as JSON containing its key id.
 */
package com.simple.ncw.plugin

import android.os.Looper
import com.pritelio.sdk.events.Event
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PritelioEventHandlerImplTest {

    @Test
    fun eventReachesFlutterOnTheMainThreadWithItsTypeAndDevice() {
        val messenger = BinaryMessenger()
        var call: MethodCall? = null
        var onMainThread = false
        messenger.setFlutterHandler("flutter_ncw") { received, result ->
            call = received
            // Records whether the handler ran on the main looper.
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            result.success(null)
        }

        val event = Event.KeyCreationEvent(null, KeyDescriptor("key-1", Algorithm.MPC_ECDSA_SECP256K1, KeyStatus.READY))
        Thread { PritelioEventHandlerImpl("device-1", MethodChannel(messenger, "flutter_ncw")).onEvent(event) }
            .apply { start(); join() }
        // Runs the tasks queued on the main looper; the Flutter handler is invoked only then.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("onEvent", call?.method)
        assertTrue(onMainThread)
        assertEquals("KeyCreationEvent", call?.argument<String>("eventType"))
        assertEquals("device-1", call?.argument<String>("deviceId"))
        assertTrue("\"keyId\":\"key-1\"" in call!!.argument<String>("event"))
    }
}
