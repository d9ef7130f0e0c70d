/*
 * Contract for preferences that hold a collection: add or remove one item.
 */
package com.pritelio.client.preferences.base

interface CollectionPreference<T> {
    fun addItem(item: T)
    fun removeItem(item: T)
}
