/*
 * Defines a typed key-value preference whose default methods build read-modify-write helpers and a
 * null-for-default read on top of the abstract value, set and containsKey calls.
 */
package com.pritelio.client.preferences.base

import com.pritelio.logger.Logger

public interface Preference<T> {
    public val key: String
    public val defaultValue: T

    public var onUpdated: () -> Boolean

    public fun containsKey(): Boolean

    public fun set(value: T)

    public suspend fun setSync(value: T): PreferenceResult<Boolean>

    public fun remove()

    public fun reset()

    public fun value(): T?

    public suspend fun valueSync(): T?

    public fun valueOrDefault(d: T = defaultValue): T = value() ?: d.cloneDefaultValue()

    /**
     * Mutates the read value in place and writes that same instance back; when nothing is stored,
     * the clone keeps the shared default untouched.
     */
    public fun updateVarValue(update: (T) -> Unit) {
        val tmp = valueOrDefault()
        update(tmp)
        set(tmp)
    }

    public fun updateValue(update: (T) -> T) {
        set(update(valueOrDefault()))
    }

    public suspend fun updateValueSync(update: (T) -> T) {
        // Reads with valueSync rather than valueOrDefault, and ignores the result returned by
        // setSync.
        setSync(update(valueSync() as T))
    }

    // Copies mutable collection defaults so callers cannot alter the shared default instance
    public fun <T> T.cloneDefaultValue(): T {
        return when (this) {
            is ArrayList<*> -> {
                (this.clone()) as T
            }
            is HashMap<*, *> -> {
                (this.clone()) as T
            }
            is HashSet<*> -> {
                (this.clone()) as T
            }
            else -> this
        }
    }

    public fun valueOrNull(): T? {
        return try {
            if(containsKey()) {
                val v = value()
                // A stored value equal to the default counts as absent. ByteArray needs
                // contentEquals because == compares references, so a stored empty array checked
                // against an empty default gives null.
                if (v == defaultValue || (v is ByteArray && v.contentEquals(defaultValue as? ByteArray))) {
                    null
                } else {
                    v
                }
            } else {
                Logger.i("no available value for $key because the key is not contained in storage")
                null
            }

        } catch (e: Exception) {
            Logger.e("exception in valueOrNull, key: $key, containsKey: ${containsKey()}", e)
            null
        }
    }
}
