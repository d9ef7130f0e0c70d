/*
 * Forwards every Preference call to the wrapped pref, copying its key and default once at
 * construction.
 */
package com.pritelio.client.preferences.base

public open class WrappedPreference<T>(val pref: Preference<T>) : Preference<T> {
    override var onUpdated: () -> Boolean ={false}

    override val key: String = pref.key

    override val defaultValue: T = pref.defaultValue

    val preference: Preference<T>
        get() = pref

    override fun set(value: T) {
        return pref.set(value)
    }

    override fun remove() {
        return pref.remove()
    }

    override fun reset() {
        return pref.reset()
    }

    override fun containsKey(): Boolean {
        return pref.containsKey()
    }

    override fun value(): T? {
        return pref.value()
    }
    override suspend fun valueSync(): T? {
        return pref.valueSync()
    }

    override suspend fun setSync(value: T): PreferenceResult<Boolean> {
        return pref.setSync(value)
    }

    init {
        // Overwrites any callback already on pref. The lambda reads this wrapper's onUpdated at
        // call time, so a callback assigned to the wrapper later still runs.
        pref.onUpdated = { onUpdated() }
    }
}
