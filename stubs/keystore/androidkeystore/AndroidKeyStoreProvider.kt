// Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric lacks: keys are held
// in this process's memory (not in secure hardware) for as long as it runs, under their aliases.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for Android's key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", SecretKeyGenerator::class.java.name)
        put("SecretKeyFactory.AES", NoKeyInfoSecretKeyFactory::class.java.name)
        put("KeyFactory.RSA", NoKeyInfoKeyFactory::class.java.name)
        put("KeyFactory.EC", NoKeyInfoKeyFactory::class.java.name)
    }

    companion object {
        private val entries = ConcurrentHashMap<String, KeyStore.Entry>()

        /** Registers the provider, as Android has it, unless it is there already. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            entries[alias] = entry
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
            is KeyStore.SecretKeyEntry -> entry.secretKey
            is KeyStore.PrivateKeyEntry -> entry.privateKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = when (val entry = entries[alias]) {
            is KeyStore.PrivateKeyEntry -> entry.certificate
            is KeyStore.TrustedCertificateEntry -> entry.trustedCertificate
            else -> null
        }
        /**
         * Any alias that is present gives the current time here, unlike Android, which answers the
         * date the entry was created.
         */
        override fun engineGetCreationDate(alias: String) = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is PrivateKey) KeyStore.PrivateKeyEntry(key, chain) else KeyStore.SecretKeyEntry(key as SecretKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            entries[alias] = KeyStore.TrustedCertificateEntry(cert)
        }
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries[alias].let { it is KeyStore.PrivateKeyEntry || it is KeyStore.SecretKeyEntry }
        override fun engineIsCertificateEntry(alias: String) = entries[alias] is KeyStore.TrustedCertificateEntry
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.keys.firstOrNull { engineGetCertificate(it) == cert }
    }

    /** Makes an AES key under the alias of the KeyGenParameterSpec it is given. */
    class SecretKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private val random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val size = if (spec.keySize > 0) spec.keySize else 256
            // The key returned is a plain SecretKeySpec whose bytes can be read, unlike Android's
            // key store, whose keys give null from getEncoded.
            return SecretKeySpec(ByteArray(size / 8).also { random.nextBytes(it) }, "AES").also {
                entries[spec.keystoreAlias] = KeyStore.SecretKeyEntry(it)
            }
        }
    }

    /** Key information: none of these keys is inside secure hardware, so none has any. */
    class NoKeyInfoSecretKeyFactory : SecretKeyFactorySpi() {
        override fun engineGenerateSecret(keySpec: KeySpec?) = throw InvalidKeySpecException("not supported")
        /**
         * Asking for a KeyInfo throws here, unlike Android, whose factory answers one for its own
         * keys.
         */
        override fun engineGetKeySpec(key: SecretKey?, keySpec: Class<*>?) = throw InvalidKeySpecException("no key info in memory")
        override fun engineTranslateKey(key: SecretKey?) = key
    }

    class NoKeyInfoKeyFactory : KeyFactorySpi() {
        override fun engineGeneratePublic(keySpec: KeySpec?) = throw InvalidKeySpecException("not supported")
        override fun engineGeneratePrivate(keySpec: KeySpec?) = throw InvalidKeySpecException("not supported")
        /**
         * The same holds for RSA and EC keys: Android answers a KeyInfo for its own private keys,
         * while this stub throws.
         */
        override fun <T : KeySpec?> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T = throw InvalidKeySpecException("no key info in memory")
        override fun engineTranslateKey(key: Key?) = key
    }
}
