/*
 * Declares storage of values under a keyId that are written and read with a password, plus direct
 * access to the stored encrypted bytes.
 */
package com.pritelio.client.preferences.base

interface PasswordPreference<T> {

    /**
     * Default arguments are evaluated on each call, so every call without a salt gets a fresh
     * 8-byte array from withRandomBytes.
     */
    fun set(
        value: T,
        keyId: String,
        password: CharArray,
        salt: ByteArray = ByteArray(8).withRandomBytes(),
        iv: ByteArray? = null
    )

    suspend fun setSync(
        value: T,
        keyId: String,
        password: CharArray,
        salt: ByteArray = ByteArray(8).withRandomBytes(),
        iv: ByteArray? = null
    ): PasswordPreferenceResult<Boolean>

    fun setEncryptedValue(
        value: T,
        keyId: String,
        salt: ByteArray,
        iv: ByteArray
    )

    fun encryptedValue(keyId: String): ByteArray?

    fun remove(keyId: String)

    fun value(
        keyId: String,
        password: CharArray
    ): PasswordPreferenceResult<T>

    suspend fun valueSync(
        keyId: String,
        password: CharArray
    ): PasswordPreferenceResult<T>

    fun containsKey(keyId: String): Boolean
}
