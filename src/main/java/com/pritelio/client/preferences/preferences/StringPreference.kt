/*
 * Keeps an unencrypted string in the group's shared preferences under key and reads it back,
 * falling back to defaultValue.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.AbstractSharedPreference

class StringPreference(
    context: Context, group: String, override val key: String,
    override val defaultValue: String = ""
) : AbstractSharedPreference<String>(context, group) {

    override fun set(value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun value(): String {
        // The elvis covers a null from getString, so callers never get null.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    override suspend fun valueSync(): String {
        return value()
    }
}
