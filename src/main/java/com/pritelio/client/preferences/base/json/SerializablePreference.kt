/*
 * Keeps a value of type T as a single string in a StringPreference, serializing on write and
 * deserializing on read. A null value removes the entry instead of being written. An empty stored
 * string, which is the StringPreference default, reads back as the default value. Update
 * notifications from the string preference are forwarded to this object's onUpdated.
 */
package com.pritelio.client.preferences.base.json

import android.content.Context
import androidx.annotation.Keep
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.PreferenceResult
import com.pritelio.client.preferences.preferences.StringPreference

/**
 * Preference which stores an object of type [T] as a string
 * serialized by a [PreferenceSerializer]
 *
 * @param T Type of the object
 */
class SerializablePreference<T>(
    context: Context, group: String,
    @Keep private val serializer: PreferenceSerializer<T>,
    override val key: String,
    override val defaultValue: T
) :
    Preference<T> {
    override var onUpdated: () -> Boolean = { false }

    val stringPreference = StringPreference(context, group, key, "")

    init {
        // The lambda looks up onUpdated each time it fires, so a handler assigned later still
        // receives updates.
        stringPreference.onUpdated = { onUpdated() }
    }

    override fun containsKey(): Boolean {
        return stringPreference.containsKey()
    }

    override fun remove() {
        stringPreference.remove()
    }

    override fun reset() {
        stringPreference.reset()
    }

    override fun set(value: T) {
        if (value == null) {
            stringPreference.remove()
        } else {
            stringPreference.set(serializer.serialize(value))
        }
    }


    override suspend fun setSync(value: T): PreferenceResult<Boolean> {
        // Like set, a null value removes the entry.
        if (value == null) {
            stringPreference.remove()
            return PasswordPreferenceResult(!stringPreference.containsKey())
        }
        return stringPreference.setSync(serializer.serialize(value))
    }


    override fun value(): T {
        val value = stringPreference.value()
        // An empty string means unset, so a serializer that outputs an empty string would read
        // back as the default.
        if (value == "") return defaultValue.cloneDefaultValue()
        return serializer.deserialize(value)
    }


    override suspend fun valueSync(): T {
        // The read runs directly on the caller's coroutine, without switching dispatcher.
        return value()
    }
}
