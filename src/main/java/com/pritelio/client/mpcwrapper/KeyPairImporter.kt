package com.pritelio.client.mpcwrapper

import java.security.KeyPair
import java.security.cert.X509Certificate

/**
 * Takes a generated key pair, with its certificate, into a key store.
 */
interface KeyPairImporter {
    fun importKeyPair(keyPair: KeyPair, certificate: X509Certificate)
}
