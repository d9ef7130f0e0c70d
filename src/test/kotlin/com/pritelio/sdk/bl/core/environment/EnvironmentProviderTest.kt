/*
 * Builds environments directly or from assets and binds devices to them through
 * EnvironmentProvider. It then reads each binding back through the provider and through the
 * device's StorageManager. Each test uses its own device ids.
 */
package com.pritelio.sdk.bl.core.environment

import androidkeystore.AndroidKeyStoreProvider
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.core.storage.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each device gets the environment of the descriptor it was initialized with.
 */
@RunWith(RobolectricTestRunner::class)
class EnvironmentProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AndroidKeyStoreProvider.install()
    /**
     * This is read when the test object is created, before setUp runs.
     */
    private val provider = EnvironmentProvider.instance

    /**
     * Builds an environment whose env() reads back as name; only production is made the default in
     * these tests.
     */
    private fun environment(name: String, isDefault: Boolean = false) =
        EnvironmentImpl(context, name, isDefault, name, "", "", "tag-$name")

    @Test
    fun deviceGetsTheEnvironmentOfItsDescriptorElseTheDefault() {
        provider.setAvailableEnvironments(arrayListOf(environment("production", isDefault = true), environment("sandbox")))

        provider.initEnvironment(context, "env-device-1", "sandbox")
        // No available environment is called eu, so this device falls back to the default,
        // production.
        provider.initEnvironment(context, "env-device-2", "eu")

        // Reading through StorageManager shows that initEnvironment stores the choice on the
        // device's storage.
        assertEquals("sandbox", StorageManager.get(context, "env-device-1").environment().env())
        assertEquals("production", provider.environment(context, "env-device-2").env())
        provider.removeEnvironment(context, "env-device-1")
        assertEquals("production", provider.environment(context, "env-device-1").env())
        CertificateType.values().forEach {
            // Every certificate type ends up with verifiers keyed by both environment names.
            assertTrue(it.signatureVerifiers.keys.containsAll(setOf("production", "sandbox")))
        }
    }

    @Test
    fun withoutEnvironmentsTheDeviceGetsEmpty() {
        provider.setAvailableEnvironments(arrayListOf())

        provider.initEnvironment(context, "env-device-3", "sandbox")

        // With an empty list there is no default to fall back on, so the device gets EMPTY.
        assertEquals(EnvironmentProvider.EMPTY, provider.environment(context, "env-device-3"))
        assertTrue(StorageManager.get(context, "env-device-3").environmentIsEmpty())
    }

    @Test
    fun assetsGiveOneEnvironmentPerDescriptor() {
        EnvironmentInitializer.initialize(context)

        listOf("production", "sandbox", "eu", "eu2").forEach {
            provider.initEnvironment(context, "asset-device-$it", it)
            assertEquals(it, provider.environment(context, "asset-device-$it").env())
        }
    }
}
