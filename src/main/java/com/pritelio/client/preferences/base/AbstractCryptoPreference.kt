package com.pritelio.client.preferences.base

import android.content.Context
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import com.pritelio.logger.Logger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** Shared preference whose value is stored encrypted with a key from the key store. */
abstract class AbstractCryptoPreference(
    context: Context,
    private val group: String,
    val alias: String,
    val algorithm: String = KeyProperties.KEY_ALGORITHM_AES,
    cipherTransformation: String =
        "${algorithm}/${KeyProperties.BLOCK_MODE_CBC}/${KeyProperties.ENCRYPTION_PADDING_PKCS7}",
    val keyStoreProvider: String = "AndroidKeyStore"
) : AbstractSharedPreference<ByteArray>(context, group) {
    override val defaultValue = byteArrayOf()
    /** Indicates whether a new key should be generated when there is none upon initialization. */
    open val autoGenerateKey = true
    /** The key under which the key store stores its key for this preference. */
    open val groupAlias: String = "$group-$alias"
    /**
     * The preference entry uses the bare alias, while the key store entry uses groupAlias, e.g.
     * group "g" and alias "a" give "g-a".
     */
    override val key: String = alias
    /** Handle for the key store. */
    lateinit var keyStore: KeyStore
    /** Cipher which is used for encrypting the contained value. */
    lateinit var encrypter: Cipher
    /** Cipher which is used for decrypting the contained value. */
    lateinit var decryptor: Cipher

    /**
     * This runs inside the superclass constructor, before subclass initializers, so overridden
     * autoGenerateKey, groupAlias or generateKey cannot yet rely on subclass fields.
     */
    init {
        try {
            keyStore = KeyStore.getInstance(keyStoreProvider)
            keyStore.load(null)
            if (autoGenerateKey) { // Create a master key if there is none yet
                initKeyIfNeeded()
            }

            // Initialize ciphers
            encrypter = Cipher.getInstance(cipherTransformation)
            decryptor = Cipher.getInstance(cipherTransformation)
        } catch (e: KeyStoreException) {
            Logger.w(e, " Could not create crypto preference:KeyStoreException")
        } catch (e: CertificateException) {
            Logger.w(e, " Could not create crypto preference:CertificateException")
        } catch (e: java.security.NoSuchAlgorithmException) {
            Logger.w(e, " Could not create crypto preference:NoSuchAlgorithmException")
        } catch (e: Exception) {
            Logger.w(e, " Could not create crypto preference:Exception")
        }
    }

    /**
     * Implement this method in order to generate, under the given name, the key used for encrypting
     * the actual preference value.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    abstract fun generateKey(keyName: String)

    /** Encrypt the given bytes with the ciphers */
    abstract fun encrypt(value: ByteArray): ByteArray?

    override fun valueOrNull(): ByteArray? {
        // Regenerates the key on read when it is missing, e.g. when autoGenerateKey is false or
        // the entry was deleted.
        if (!keyStore.containsAlias(groupAlias)) {
            generateKey(groupAlias)
        }
        return super.valueOrNull()
    }

    /**
     * If encrypt returns null, putString with null removes the stored entry instead of writing
     * one.
     */
    override fun set(value: ByteArray) {
        sharedPreferences
            .edit()
            .putString(key, encrypt(value)?.toHexString())
            .apply()
    }

    open fun encryptedValue(): ByteArray? {
        val rawString = sharedPreferences.getString(key, "") ?: return null
        // Hex is the current format; a value that fails to decode is migrated once.
        return kotlin.runCatching {
            rawString.fromHexString()
        }.onFailure {
            // Not hex encoded: treat it as the old raw format and store it hex encoded.
            rawString.toByteArray(Charsets.ISO_8859_1).let { rawBytes ->
                sharedPreferences
                    .edit()
                    .putString(key, rawBytes.toHexString())
                    .apply()
                // Non-local return: the raw bytes are returned, not the null from getOrNull.
                return rawBytes
            }

        }.getOrNull()
    }

    // Generates the key for this preference if the key store has none yet
    fun initKeyIfNeeded() {
        // runBlocking still blocks the calling thread until the key exists; withContext only moves
        // the key store work to the IO dispatcher.
        runBlocking {
            withContext(Dispatchers.IO) { //  Do not block the main thread
                if (!keyStore.containsAlias(groupAlias)) { // no key? Create one
                    generateKey(groupAlias)
                    Logger.i("$groupAlias - generated key: ${keyStore.containsAlias(groupAlias)}")
                }
            }
        }
    }

    /** The key used by this preference. */
    @get:Throws(KeyStoreException::class)
    abstract val keyResult: KeyResult

    fun hasKey() = keyStore.containsAlias(groupAlias)

    /**
     * Both the key store entry and the stored value must exist.
     */
    override fun containsKey() = hasKey() && hasValue()

    fun hasValue() = sharedPreferences.contains(key)

    /** Retrieves the key info if the given key is a key of the key store. */
    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun getKeyInfo(key: Key): KeyInfo? {

        return when {
            key is SecretKey -> {
                val factory = SecretKeyFactory.getInstance(key.algorithm, keyStoreProvider)
                try {
                    factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
                } catch (e: InvalidKeySpecException) {
                    Logger.e("Not an $keyStoreProvider keystore key")
                    null
                }
            }
            key is PrivateKey -> {
                val factory = KeyFactory.getInstance(key.algorithm, keyStoreProvider)
                try {
                    factory.getKeySpec(key, KeyInfo::class.java)
                } catch (e: InvalidKeySpecException) {
                    Logger.e("Not an $keyStoreProvider keystore key")
                    null
                }
            }
            else -> {
                null
            }
        }
    }

    /** Determine if the given key is stored in secure hardware. */
    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun isKeyInSecureHardware(key: Key?): Boolean {
        if (key == null) {
            return false
        }
        val keyInfo = getKeyInfo(key)
        // Missing key info counts as not secure.
        val isSecure = keyInfo?.isInsideSecureHardware ?: false

        val auth = keyInfo?.isUserAuthenticationRequirementEnforcedBySecureHardware
        val message = "secure:$isSecure authrequired:$auth"
        Logger.i(message)
        return isSecure
    }

    /** Determine if the key of this preference is stored in secure hardware. */
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun isTEEEnabled(): Boolean = isKeyInSecureHardware(keyResult.key)

    override fun remove() {
        super.remove()
        // Failures deleting the key are ignored here, unlike in reset, where they propagate.
        kotlin.runCatching {
            keyStore.deleteEntry(groupAlias)
        }
    }

    /* Removes the current key and generates a new one. */
    override fun reset() {
        super.remove()
        keyStore.deleteEntry(groupAlias)
        if (!hasKey()) { // no key? Create one
            generateKey(groupAlias)
        }
    }
}
