/*
 * Stores a long counter in shared preferences. Every increment or decrement is a read followed by
 * an apply write. The get-and variants return the value from before the change, and the and-get
 * variants read the value back afterward.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.AbstractSharedPreference
import com.pritelio.client.preferences.base.Incrementable

class LongPreference(
    context: Context, group: String, override val key: String,
    override val defaultValue: Long = 0L
) : AbstractSharedPreference<Long>(context, group), Incrementable<Long> {

    override fun set(value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    override fun value(): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    override suspend fun valueSync(): Long {
        return value()
    }

    /**
     * Reading back right after the write works because apply updates the in-memory preferences at
     * once, even though the disk write happens later. For example, a stored 4 returns 5.
     */
    override fun incrementAndGet(): Long {
        increment()
        return value()
    }

    override fun decrementAndGet(): Long {
        decrement()
        return value()
    }

    override fun getAndIncrement(): Long {
        return value().also {
            increment()
        }
    }

    override fun getAndDecrement(): Long {
        return value().also {
            decrement()
        }
    }

    override fun increment() {
        set(value() + 1)
    }

    override fun decrement() {
        set(value() - 1)
    }
}
