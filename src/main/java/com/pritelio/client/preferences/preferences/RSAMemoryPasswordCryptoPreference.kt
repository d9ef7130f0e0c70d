package com.pritelio.client.preferences.preferences

import android.content.Context
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * A [MemoryPasswordCryptoPreference] that also holds an RSA key pair in memory only. The public
 * half is handed to the server, which encrypts data to it; [decrypt] opens that data.
 */
open class RSAMemoryPasswordCryptoPreference(
    context: Context, group: String, key: String
) : MemoryPasswordCryptoPreference(context, group, key) {
    private var pair: KeyPair? = null

    /** Made on first use and kept until [remove]. */
    val keyPair: KeyPair
        @Synchronized get() = pair ?: KeyPairGenerator.getInstance("RSA").run {
            initialize(KEY_SIZE)
            generateKeyPair()
        }.also { pair = it }

    /** RSA/ECB/OAEP with SHA-256 and MGF1 with SHA-256, using the private half of [keyPair]. */
    fun decrypt(data: ByteArray): ByteArray = Cipher.getInstance(TRANSFORMATION).run {
        init(Cipher.DECRYPT_MODE, keyPair.private, OAEP_SPEC)
        doFinal(data)
    }

    /** Drops the key pair too. */
    @Synchronized
    override fun remove(keyId: String) {
        super.remove(keyId)
        pair = null
    }

    companion object {
        private const val KEY_SIZE = 2048
        private const val TRANSFORMATION = "RSA/ECB/OAEPPadding"
        private val OAEP_SPEC = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
    }
}
