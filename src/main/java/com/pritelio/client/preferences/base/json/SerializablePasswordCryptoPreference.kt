/*
 * Wraps a byte-level password crypto preference so callers can store and read typed values. Writes
 * serialize T to a string, encode it as UTF-8 and pass it down with the caller's key id, password,
 * salt and iv. Reads do the reverse. If the underlying read yields no bytes or deserialization
 * fails, the read returns defaultValue with an error instead of throwing. The underlying
 * preference comes from the factory, using the constructor's context, group and key, and
 * operations that only take a key id pass straight through to it.
 */
package com.pritelio.client.preferences.base.json

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreference
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.logger.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Password-protected preference which stores an object of type [T]
 * serialized by a [PreferenceSerializer]
 *
 * @param T Type of the object
 */
open class SerializablePasswordCryptoPreference<T>(
    context: Context, group: String,
    private val serializer: PreferenceSerializer<T>,
    private val prefFactory: PreferenceFactory,
    val key: String, val defaultValue: T
) :
    PasswordPreference<T> {


    /**
     * The factory runs on first access, not at construction. Kotlin's default lazy mode is
     * synchronized, so concurrent first calls create only one instance.
     */
    private val preference = lazy {
        prefFactory.getPreference(
            context,
            group,
            key
        )
    }

    private val _pref: PasswordCryptoPreference
        get() = preference.value

    override fun containsKey(keyId: String): Boolean {
        return _pref.containsKey(keyId)
    }

    override fun encryptedValue(keyId: String): ByteArray? {
        return _pref.encryptedValue(keyId)
    }

    override fun remove(keyId: String) {
        _pref.remove(keyId)
    }

    override fun set(value: T, keyId: String, password: CharArray, salt: ByteArray, iv: ByteArray?) {
        // The UTF-8 bytes written here are decoded as UTF-8 in value and valueSync, so both sides
        // must keep the same charset.
        _pref.set(serializer.serialize(value).toByteArray(Charsets.UTF_8), keyId, password , salt, iv)
    }

    override fun setEncryptedValue(value: T, keyId: String, salt: ByteArray, iv: ByteArray) {
        // Unlike set, no password is passed here. The serialized bytes go to the underlying
        // preference with only the caller's salt and iv.
        _pref.setEncryptedValue(serializer.serialize(value).toByteArray(Charsets.UTF_8), keyId, salt, iv)
    }

    override suspend fun setSync(
        value: T, keyId: String, password: CharArray, salt: ByteArray, iv: ByteArray?
    ): PasswordPreferenceResult<Boolean> {
        return setSyncImpl(value, keyId, password, salt, iv)
    }

    private suspend fun setSyncImpl(
        value: T, keyId: String, password: CharArray, salt: ByteArray, iv: ByteArray?
    ): PasswordPreferenceResult<Boolean> {
        val bytes = serializer.serialize(value).toByteArray(Charsets.UTF_8)
        return _pref.setSync(bytes, keyId, password, salt, iv)

    }


    override fun value(keyId: String, password: CharArray): PasswordPreferenceResult<T> {
        val value = _pref.value(keyId, password)
        // When no bytes come back, the underlying error is kept but defaultValue is substituted,
        // so the caller still gets a T alongside that error.
        if (value.result == null)
            return PasswordPreferenceResult(defaultValue, value.error)
        // Any exception from decoding or deserializing is logged with the key and mapped to
        // defaultValue with CantDeserializeContent. For example, stored bytes that the serializer
        // rejects reach the caller as that error rather than as an exception.
        return runCatching {
            PasswordPreferenceResult(serializer.deserialize(String(value.result, Charsets.UTF_8)))
        }.onFailure {
           Logger.i("Unable to deserialize value, key: " + key)
        }.getOrDefault(PasswordPreferenceResult(defaultValue, PasswordError.CantDeserializeContent))
    }

    override suspend fun valueSync(
        keyId: String, password: CharArray
    ): PasswordPreferenceResult<T> {
        return valueSyncImpl(keyId, password)
    }


    private suspend fun valueSyncImpl(
        keyId: String, password: CharArray
    ): PasswordPreferenceResult<T> = suspendCancellableCoroutine { continuation ->
        // A child of the caller's job, so the caller's thread stays free while the read runs.
        CoroutineScope(continuation.context).launch {
            withContext(Dispatchers.IO) {
                // If the caller was cancelled before the IO work began, the read is skipped, since
                // cancellation has already completed the continuation.
                if(continuation.isActive ){
                    val value = _pref.valueSync(keyId, password)
                    if (value.result == null) {
                        continuation.resume(PasswordPreferenceResult(defaultValue, value.error))
                        return@withContext
                    }

                    // This applies the same fallback as value, but here the throwable itself is
                    // logged at warning level.
                    try {
                        val v = serializer.deserialize(String(value.result, Charsets.UTF_8))
                        continuation.resume(
                            PasswordPreferenceResult(v)
                        )
                    } catch (t: Throwable) {
                        Logger.w(t, "Unable to deserialize value, key: " + key)
                        continuation.resume(
                            PasswordPreferenceResult(
                                defaultValue, PasswordError.CantDeserializeContent
                            )
                        )
                    }
                }
            }
        }
    }


}
