/*
 * Verifies RSA SHA-256 signatures with an imported public key whose key store alias is tagged with
 * a prefix, and exposes that key's certificate. The groupAlias override prepends the prefix, so
 * verify, publicKey and the signer all address the tagged entry. The companion's clearCertificates
 * opens the key store on its own and removes entries by the prefix alone, with no instance needed.
 */
package com.pritelio.sdk.bl.core.storage.preferences

import android.content.Context
import com.pritelio.client.mpcwrapper.toCertificate
import com.pritelio.client.preferences.preferences.ImportRSAPublicKeyCryptoPreference
import com.pritelio.client.preferences.preferences.KeyDataConverter
import com.pritelio.sdk.bl.core.extensions.removeAllKeysThatContain
import com.pritelio.sdk.bl.core.storage.signature.KeyedVerificationProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.core.storage.signature.Signer
import com.pritelio.sdk.bl.logger.Logger
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import kotlin.jvm.JvmStatic

/**
 * a signature verifier
 */
open class SignatureVerifier(
    context: Context,
    group: String,
    alias: String,
    private val prefix: String,
    keyDataConverter: KeyDataConverter
) : ImportRSAPublicKeyCryptoPreference(
    context,
    group,
    alias,
    cipherTransformation = "RSA/ECB/OAEPPadding",
    signaturePadding = "PKCS1",
    keyDataConverter = keyDataConverter), KeyedVerificationProvider
{

    companion object {
        /**
         * The key store must be loaded before use; null load parameters suit a provider-backed
         * store such as AndroidKeyStore.
         */
        @JvmStatic
        fun clearCertificates(prefix: String,
                              keyStoreProvider : String = "AndroidKeyStore") {
            val ks = KeyStore.getInstance(keyStoreProvider)
            ks.load(null)
            ks.removeAllKeysThatContain(prefix)
        }
    }
    // Unlike the signer in ImportAsymmetricKeyCryptoPreference, this one gets no keyStoreProvider
    // argument.
    private val signer =
        Signer(
            SignatureAlgorithm.RSA_SHA_256)

    // Returns hasKey() unchanged and logs only when it is true.
    override fun canVerify() = hasKey().also {
        if (it) Logger.i("$alias can verify")
    }

    // For example, prefix "playerCertificate" and a base groupAlias "X" give
    // "playerCertificate-X". Every key store lookup in this class uses this tagged alias.
    override val groupAlias: String
        get() = "$prefix-${super.groupAlias}"

    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        SignatureException::class)
    override fun verify(data: ByteArray, sig : ByteArray): Boolean =
        signer.verify(groupAlias, data, sig)

    // Reads the certificate only after canVerify() confirms a key is present. Otherwise it logs a
    // warning and returns null.
    override val publicKey: String?
        get() =
            if (canVerify()) {
                val certData = signer.getCertificate(groupAlias).encoded.toCertificate()
                Logger.i("loaded certificate data ${certData.length}")
                certData
            } else {
                Logger.w("Count not load certificate data")
                null
            }

    // Shows groupAlias with its prefix, which is the alias actually used in the key store.
    override fun toString(): String {
        return "SignatureVerifier(alias='${alias}', groupAlias:'${groupAlias}'" +
                ",algorithm=$algorithm)"
    }
}
