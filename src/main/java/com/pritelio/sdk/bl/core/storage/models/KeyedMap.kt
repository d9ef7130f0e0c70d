/*
 * Keeps a string-keyed, insertion-ordered map whose put writes each key into the @KeyId fields of
 * its value, so values carry their own key.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger

@MapWrapper
open class KeyedMap<T : Any> : LinkedHashMap<String, T>() {
    override fun put(key: String, value: T): T? {
        applyKey(key, value)
        return super.put(key, value)
    }

    /**
     * Stamps keys onto every existing entry again. This is needed for entries added without put,
     * such as through putAll, which in HashMap does not call put.
     */
    fun applyKeysIfNeeded() {
        entries.map {
            applyKey(it.key, it.value)
        }
    }
}

// Writes the map key into every @KeyId field of the value (or of each element of a list value)
fun applyKey(key: String, value: Any) {
    // True only when the value's runtime class is ArrayList itself. A subclass of ArrayList is
    // handled by the field branch instead.
    if (value.javaClass.isAssignableFrom(ArrayList::class.java)) {
        (value as ArrayList<*>).map { valueToApply -> applyKey(key, valueToApply!!) }
    } else {
        // Looks only at fields declared on the value's own class, not at inherited ones.
        val declaredFields = value.javaClass.declaredFields
            .filter { it.isAnnotationPresent(KeyId::class.java) }
        declaredFields.forEach { field ->
            field.isAccessible = true
            try {
                // A field of a type that cannot accept a String fails here, and the failure is
                // only logged.
                field.set(value, key)
            } catch (e: Exception) {
                Logger.w("expected @KeyId field of type:${key::class.java} but got field of type:${field.type}")
            }
        }
    }
}
