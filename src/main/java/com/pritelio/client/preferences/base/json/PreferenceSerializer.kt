/*
 * Converts values of type T to and from strings for storage.
 */
package com.pritelio.client.preferences.base.json

interface PreferenceSerializer<T> {
    fun serialize(value: T): String
    fun deserialize(value: String): T
}
