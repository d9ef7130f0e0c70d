/*
 * Holds values in one static HashMap shared by every instance, keyed by "group-key", so two
 * instances with the same group and key read and write the same value. Nothing is saved to disk.
 */
package com.pritelio.client.preferences.preferences

import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.PreferenceResult

class MemoryPreference<T>(
    override val key: String,
    val group: String,
    override val defaultValue: T
) : Preference<T> {

    companion object {
        private val store = HashMap<String, Any?>()
    }

    private val storageKey = "$group-$key"

    /**
     * The default callback does nothing. Set and remove call it after they change the store.
     */
    override var onUpdated: () -> Boolean = {
        false
    }

    override fun containsKey(): Boolean {
        return store.containsKey(storageKey)
    }

    override fun remove() {
        store.remove(storageKey)
        onUpdated()
    }

    override fun reset() {
        set(defaultValue.cloneDefaultValue())
    }

    override fun set(value: T) {
        // Setting null deletes the entry without calling onUpdated, unlike remove. setSync then
        // reports containsKey as false.
        if (value == null) {
            store.remove(storageKey)
        } else {
            store[storageKey] = value
            onUpdated()
        }
    }

    override suspend fun setSync(value: T): PreferenceResult<Boolean> {
        set(value)
        // The result reports only whether the key is now stored; the 0 and the empty string are
        // always the same.
        return PreferenceResult(containsKey(), 0, "")
    }

    @Suppress("UNCHECKED_CAST")
    override fun value(): T? {
        return store[storageKey] as? T
    }

    override suspend fun valueSync(): T? {
        return value()
    }

}
