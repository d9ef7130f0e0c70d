/*
 * Lets callers turn raw key bytes into a certificate or a public key; either result may be null.
 */
package com.pritelio.client.preferences.preferences

import java.security.PublicKey
import java.security.cert.Certificate

interface KeyDataConverter {
    fun toCertificate(key: ByteArray): Certificate?
    fun toPublicKey(key: ByteArray): PublicKey?
}
