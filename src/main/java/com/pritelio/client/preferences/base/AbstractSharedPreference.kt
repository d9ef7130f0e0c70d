/*
 * Ties one preference key to a named private SharedPreferences group and provides existence
 * checks, removal, reset to a default and a suspend set whose result reports presence. A change
 * listener is registered at construction and calls onUpdated when that key changes. Subclasses
 * supply key, defaultValue and set.
 */
package com.pritelio.client.preferences.base

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import androidx.core.content.edit
import com.pritelio.logger.Logger

abstract class AbstractSharedPreference<T>(
    private val context: Context,
    private val group: String
) : Preference<T> {

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    private val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (key == changedKey) onUpdated()
        }

    override var onUpdated: () -> Boolean = { false }

    val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences(group, Context.MODE_PRIVATE)

    init {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    // testing only clearAllDataThatContainsKey
    @VisibleForTesting
    fun clearAllDataThatContainsKey(partialKey: String) {
        // Keys are collected first and then removed in one edit. Matching is a case-sensitive
        // substring test, so "Vector" matches "initVector-a".
        val keysToRemove = mutableListOf<String>()
        this@AbstractSharedPreference.sharedPreferences.all.keys.forEach { key ->
            if (key.contains(partialKey)) {
                keysToRemove.add(key)
            }
        }

        this@AbstractSharedPreference.sharedPreferences.edit {
            keysToRemove.forEach { keyToRemove ->
                remove(keyToRemove)
            }
        }
    }

    override fun containsKey(): Boolean {
        return sharedPreferences.contains(key)
    }

    override fun remove() {
        Logger.i("$group remove $key")
        sharedPreferences.edit().remove(key).apply()
    }

    override fun reset() {
        // A null defaultValue deletes the entry instead.
        defaultValue?.let { set(it) } ?: remove()
    }

    //<editor-fold desc="Preference implementation">
    override suspend fun setSync(value: T): PasswordPreferenceResult<Boolean> {
        set(value)
        // Reports only that the key now exists, not that the stored value equals value.
        return PasswordPreferenceResult(containsKey())
    }
    //</editor-fold>
}
