/*
 * Each read, write, removal and reset is forwarded to one inner preference, with the string turned
 * into UTF-8 bytes on the way in and back into a string on the way out; valueSync does no separate
 * async work and gives the same result as value().
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.CryptoPreference
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.PreferenceResult

/**
 * A string stored encrypted: its UTF-8 bytes go through a [CryptoPreference] with the same group
 * and key.
 */
class StringCryptoPreference(
    context: Context, group: String, override val key: String
) : Preference<String> {
    private val preference = CryptoPreference(context, group, key)

    /**
     * This is only what the class reports as its default: value() returns null, not this, when the
     * inner preference holds nothing.
     */
    override val defaultValue: String = ""

    /**
     * Getting or setting this goes straight to the inner preference, so the callback assigned here
     * is the one it runs.
     */
    override var onUpdated: () -> Boolean
        get() = preference.onUpdated
        set(value) {
            preference.onUpdated = value
        }

    override fun containsKey(): Boolean = preference.containsKey()

    override fun set(value: String) = preference.set(value.toByteArray(Charsets.UTF_8))

    override suspend fun setSync(value: String): PreferenceResult<Boolean> =
        preference.setSync(value.toByteArray(Charsets.UTF_8))

    override fun remove() = preference.remove()

    override fun reset() = preference.reset()

    override fun value(): String? = preference.value()?.toString(Charsets.UTF_8)

    override suspend fun valueSync(): String? = value()
}
