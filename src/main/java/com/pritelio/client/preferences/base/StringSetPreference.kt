/*
 * Stores a set of strings in shared preferences under one key, with add and remove done as read,
 * copy, change and write.
 */
package com.pritelio.client.preferences.base

import android.content.Context
import android.util.ArraySet

public class StringSetPreference(
    context: Context,
    group: String,
    override val key: String,
    override val defaultValue: Set<String> = ArraySet<String>()
) : AbstractSharedPreference<Set<String>>(context, group), CollectionPreference<String> {

    override var onUpdated: () -> Boolean = { false }

    override fun set(value: Set<String>) {
        sharedPreferences.edit().putStringSet(key, value).apply()
    }

    /**
     * Copies the read set before changing it, so neither the stored set nor the default instance
     * is altered; adding a duplicate still rewrites the same contents.
     */
    override fun addItem(item: String) {
        val items = value()
            .toMutableSet()
        items.add(item)
        set(items)
    }

    override fun removeItem(item: String) {
        val items = value()
            .toMutableSet()
        items.remove(item)
        set(items)
    }

    override fun value(): Set<String> {
        return sharedPreferences.getStringSet(key, defaultValue) ?: defaultValue
    }

    public fun allItems(): ArrayList<String> {
        return ArrayList(value())
    }

    /**
     * Throws when the set is empty, since Iterable.last has no element to return.
     */
    public fun last(): String {
        return value().last()
    }

    override suspend fun valueSync(): Set<String> {
        return value()
    }

}
