/*
 * Contract for preferences that can be marked expired and then reset.
 */
package com.pritelio.client.preferences.base

interface ExpiringPreference {
    fun isExpired(): Boolean
    fun setExpired()
    fun resetExpiration()
}
