/*
 * Encrypts a byte array with an AES key derived from a password and stores the ciphertext ("part
 * 2"), with its salt and initial vector in separate preferences per keyId. getCipher derives the
 * key with PBKDF2 from the stored salt, writing a salt first if none exists, and sets up AES with
 * the stored vector. set and setSync encrypt and write part 2, while value and valueSync read it
 * and decrypt. The salt and vector must be unchanged between writing and reading. Subclasses may
 * change where part 2 lives, the block mode and the padding.
 */
package com.pritelio.client.preferences.base.password

import android.content.Context
import android.security.keystore.KeyProperties
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreference
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.fingerprint.FingerPrintException
import com.pritelio.client.preferences.base.withRandomBytes
import com.pritelio.client.preferences.preferences.ByteArrayPreference
import com.pritelio.logger.Logger
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

open class PasswordCryptoPreference(
    private val context: Context,
    private val group: String,
    val key: String,
    val onWrongPassword: () -> Unit
) :
    PasswordPreference<ByteArray> {

    /**
     * Appended to the salt and vector keys so they are separate per instance.
     */
    private val keyPrefix: String = "$group-$key"

    /**
     * Each call builds a new preference object with a new random 8-byte default.
     */
    fun getSalt(keyId: String) = ByteArrayPreference(
        context,
        group,
        "salt-$keyId-$keyPrefix",
        ByteArray(8).withRandomBytes()
    )

    /**
     * 16 bytes matches the AES block size that CBC needs for its vector.
     */
    fun getInitialVector(keyId: String) = ByteArrayPreference(
        context,
        group,
        "initVector-part1-$keyId-$keyPrefix",
        ByteArray(16).withRandomBytes()
    )

    open fun getPart2(keyId: String): Preference<ByteArray> =
        ByteArrayPreference(context, group, "part2-$keyId")

    override fun value(
        keyId: String,
        password: CharArray
    ): PasswordPreferenceResult<ByteArray> {
        // An empty keyId returns before any cipher or storage work.
        if (keyId.isEmpty()) {
            Logger.w("KeyId is empty")
            return PasswordPreferenceResult(
                null,
                PasswordError.MissingKeyId
            )
        }
        try {
            // The cipher is built before part 2 is read, so a missing salt gets written here even
            // when there is nothing to decrypt.
            val cipher = getCipher(keyId, password, Cipher.DECRYPT_MODE)
            // Only a missing part 2 is rejected here. An empty stored array still goes on to
            // decryption, unlike in valueSync.
            val retrievedValue = encryptedValue(keyId)
                ?: return PasswordPreferenceResult(
                    null,
                    PasswordError.CantRetrievePasswordEncryptedPart
                )

            // A wrong password gives a different key, and the PKCS7 padding check then usually
            // throws. That exception is caught below.
            val value = applyCipher(cipher, retrievedValue)
            return PasswordPreferenceResult(value)
        } catch (e: Exception) {
            // Only a cancelled fingerprint avoids onWrongPassword. Any other exception, including
            // a storage or provider error, is reported as WrongPassword.
            if (e is FingerPrintException && e.cancelled) {
                return PasswordPreferenceResult(
                    null,
                    PasswordError.UserCancelled
                )
            } else {
                Logger.w(e, "Tried to extract value with incorrect password")
                onWrongPassword()

                return PasswordPreferenceResult(
                    null,
                    PasswordError.WrongPassword
                )
            }
        }
    }

    override suspend fun valueSync(
        keyId: String,
        password: CharArray
    ): PasswordPreferenceResult<ByteArray> {
        if (keyId.isEmpty()) {
            Logger.w("KeyId is empty")
            return PasswordPreferenceResult(
                null,
                PasswordError.MissingKeyId
            )
        }
        try {
            val cipher = getCipher(keyId, password, Cipher.DECRYPT_MODE)
            // The presence check turns a part 2 that was never stored into null. Null and empty
            // both give CantRetrievePasswordEncryptedPart.
            val retrievedValue = getPart2(keyId).takeIf { it.containsKey() }?.valueSync()
            if (retrievedValue == null || retrievedValue.isEmpty()) {
                return PasswordPreferenceResult(
                    null,
                    PasswordError.CantRetrievePasswordEncryptedPart
                )
            }

            val value = applyCipher(cipher, retrievedValue)
            return PasswordPreferenceResult(value)
        } catch (e: Exception) {
            if (e is FingerPrintException && e.cancelled) {
                return PasswordPreferenceResult(
                    null,
                    PasswordError.UserCancelled
                )
            } else {
                Logger.w(e, "Tried to extract value with incorrect password")
                onWrongPassword()

                return PasswordPreferenceResult(
                    null,
                    PasswordError.WrongPassword
                )
            }
        }
    }

    open fun getCipher(keyId: String, password: CharArray, opMode: Int): Cipher {
        // PBKDF2 with 10,000 iterations and a 256-bit output gives a 32-byte key, so the cipher is
        // AES-256.
        val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "BC")

        if (getSalt(keyId).valueOrNull() == null) {
            getSalt(keyId).set(ByteArray(8).withRandomBytes())
        }

        val keyFromFormat =
            secretKeyFactory.generateSecret(
                PBEKeySpec(
                    password,
                    getSalt(keyId).value(),
                    10_000,
                    256
                )
            )
        val secretKey = SecretKeySpec(keyFromFormat.encoded, "AES")
        // With the defaults the transformation is "AES/CBC/PKCS7Padding".
        val cipher = Cipher.getInstance("AES/${getBlockMode()}/${getEncryptionPadding()}")

        when (opMode) {
            Cipher.ENCRYPT_MODE -> {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(getInitialVector(keyId).value()))
                // Stores the vector the cipher reports. In CBC this is the one just supplied.
                getInitialVector(keyId).set(cipher.iv)
            }

            // An opMode other than encrypt or decrypt returns a cipher that is never initialised.
            Cipher.DECRYPT_MODE -> {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(getInitialVector(keyId).value()))
            }
        }
        return cipher
    }

    open fun getEncryptionPadding(): String {
        return KeyProperties.ENCRYPTION_PADDING_PKCS7
    }

    open fun getBlockMode(): String {
        return KeyProperties.BLOCK_MODE_CBC
    }

    fun applyCipher(cipher: Cipher, value: ByteArray): ByteArray {
        return cipher.doFinal(value)
    }

    /**
     * A salt passed in is only used when none is stored yet, while a given vector always replaces
     * the stored one. Unlike setSync, this has no empty-keyId check.
     */
    override fun set(value: ByteArray, keyId: String, password: CharArray, salt: ByteArray, iv: ByteArray?) {
        if (getSalt(keyId).valueOrNull() == null) {
            getSalt(keyId).set(salt)
        }
        if (iv != null) {
            getInitialVector(keyId).set(iv)
        }

        val cipher = getCipher(keyId, password, Cipher.ENCRYPT_MODE)
        val encryptedValue = applyCipher(cipher, value)
        getPart2(keyId).set(encryptedValue)
    }

    /**
     * Exceptions from key derivation or encryption are not caught here and reach the caller.
     */
    override suspend fun setSync(
        value: ByteArray,
        keyId: String,
        password: CharArray,
        salt: ByteArray,
        iv: ByteArray?
    ): PasswordPreferenceResult<Boolean> {
        if (keyId.isEmpty()) {
            Logger.i("Missing keyId")
            return PasswordPreferenceResult(
                false,
                PasswordError.MissingKeyId
            )
        }
        if (getSalt(keyId).valueOrNull() == null) {
            getSalt(keyId).set(salt)
        }
        if (iv != null) {
            getInitialVector(keyId).set(iv)
        }

        val cipher = getCipher(keyId, password, Cipher.ENCRYPT_MODE)
        val encryptedValue = applyCipher(cipher, value)
        // A result that is not already a PasswordPreferenceResult is wrapped in one.
        return when (val result = getPart2(keyId).setSync(encryptedValue)) {
            is PasswordPreferenceResult -> result
            else -> PasswordPreferenceResult(result)
        }
    }

    /**
     * Removing the salt and vector as well means the next set starts with fresh ones.
     */
    override fun remove(keyId: String) {
        getPart2(keyId).remove()
        getSalt(keyId).remove()
        getInitialVector(keyId).remove()
    }

    /**
     * Only part 2 is checked, so a leftover salt or vector alone reads as absent.
     */
    override fun containsKey(keyId: String): Boolean {
        return getPart2(keyId).containsKey()
    }

    override fun encryptedValue(keyId: String): ByteArray? {
        // A part 2 never stored reads as its preference's default, so presence is checked first.
        return getPart2(keyId).takeIf { it.containsKey() }?.value()
    }

    /**
     * Stores ciphertext that is already encrypted, without running the cipher, and overwrites salt
     * and vector unconditionally so they match that ciphertext.
     */
    override fun setEncryptedValue(
        value: ByteArray,
        keyId: String,
        salt: ByteArray,
        iv: ByteArray
    ) {
        getSalt(keyId).set(salt)
        getInitialVector(keyId).set(iv)
        getPart2(keyId).set(value)
    }

    /**
     * Takes the encrypted value from another password-based preference and stores it locally.
     * [PasswordCryptoPreference]'s encrypted value does not contain the salt/iv, so they're copied as well to keep the password usable
     */
    fun setEncryptedValue(keyId: String, pref: PasswordCryptoPreference) {
        // If the source has no part 2, nothing is written locally.
        val value = pref.encryptedValue(keyId)
        if (value != null) {
            setEncryptedValue(
                value,
                keyId,
                pref.getSalt(keyId).value(),
                pref.getInitialVector(keyId).value()
            )
        } else {
            Logger.w("unable to copy value")
        }
    }
}
