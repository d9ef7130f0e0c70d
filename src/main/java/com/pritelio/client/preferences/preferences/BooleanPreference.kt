/*
 * Stores one boolean under a key in the base class's shared preferences, writing with apply and
 * returning defaultValue whenever the key is absent.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.AbstractSharedPreference

class BooleanPreference(
    context: Context, group: String, override val key: String,
    override val defaultValue: Boolean = false
) : AbstractSharedPreference<Boolean>(context, group) {

    override fun set(value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    override fun value(): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    /**
     * Reads the same stored value as value, since there is nothing asynchronous to wait for.
     */
    override suspend fun valueSync(): Boolean {
        return value()
    }
}
