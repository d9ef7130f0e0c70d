/*
 * Parses raw bytes as an X.509 certificate with the platform CertificateFactory and returns null
 * when parsing fails. It never yields a bare public key, since toPublicKey returns null for every
 * input.
 */
package com.pritelio.client.preferences.preferences

import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory

open class CertificateKeyDataConverter : KeyDataConverter {
    override fun toCertificate(key: ByteArray): Certificate? {
        return runCatching {
            CertificateFactory.getInstance("X509").generateCertificate(
                ByteArrayInputStream(
                    key
                )
            )
        }.getOrNull()
    }

    override fun toPublicKey(key: ByteArray): PublicKey? {
        return null
    }
}
