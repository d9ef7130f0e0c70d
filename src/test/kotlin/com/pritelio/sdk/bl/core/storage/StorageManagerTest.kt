/*
 * Checks that values written through StorageManager for one device id are read back from a later
 * instance after StorageManager.clear, and that another device id does not see them. A second test
 * checks that MultiDeviceManager's physical device id is not empty and stays the same after
 * initialize runs again.
 */
package com.pritelio.sdk.bl.core.storage

import com.pritelio.sdk.bl.core.MultiDeviceManager
import androidkeystore.AndroidKeyStoreProvider
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What the SDK stores must be read back by the next instance, as after a restart.
 */
@RunWith(RobolectricTestRunner::class)
class StorageManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AndroidKeyStoreProvider.install()

    @Test
    fun storedValuesSurviveANewInstance() {
        val deviceId = "storage-device"
        StorageManager.get(context, deviceId).apply {
            environment.set("sandbox")
            startedRegistration.set(true)
            keyDescriptorSet.set(hashSetOf(KeyDescriptor("key1", Algorithm.MPC_EDDSA_ED25519, KeyStatus.READY)))
        }
        // Called between the writes and the reads so that the values checked below come from what
        // was stored, not from the instance that wrote them.
        StorageManager.clear(deviceId)

        val restarted = StorageManager.get(context, deviceId)
        assertEquals("sandbox", restarted.environment.value())
        assertTrue(restarted.startedRegistration.value())
        assertEquals("key1", restarted.keyDescriptorSet.value().single().keyId)
        // mpcCompleted is expected to hold from the stored descriptors alone, here a single key in
        // READY state.
        assertTrue(restarted.mpcCompleted())
        // A different device id starts with its own values, so the registration flag written above
        // is not shared.
        assertFalse(StorageManager.get(context, "other-device").startedRegistration.value())
    }

    @Test
    fun physicalDeviceIdStaysTheSameAcrossInstances() {
        MultiDeviceManager.initialize(context)
        val physicalDeviceId = MultiDeviceManager.getInstance().physicalDeviceId
        // A second initialize must keep the physical device id it already has.
        MultiDeviceManager.initialize(context)

        assertTrue(physicalDeviceId.isNotEmpty())
        assertEquals(physicalDeviceId, MultiDeviceManager.getInstance().physicalDeviceId)
    }
}
