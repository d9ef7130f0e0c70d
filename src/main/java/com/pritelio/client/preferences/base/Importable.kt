/*
 * Contract for loading outside key material into a preference, either as raw key bytes or from a
 * certificate, with keystore errors thrown.
 */
package com.pritelio.client.preferences.base

import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.spec.InvalidKeySpecException

interface Importable {
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun importKey(key: ByteArray)

    @Throws(KeyStoreException::class)
    fun importKey(certificate: Certificate)
}
