package com.pritelio.client.mpcwrapper

import java.security.cert.X509Certificate
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.asn1.x500.style.BCStyle
import org.spongycastle.asn1.x500.style.IETFUtils

/**
 * Verifies certificates against one CA certificate, given as PEM to [initialize].
 */
class CertificateVerifierWrapper {
    private var ca: X509Certificate? = null

    /** A CA that can't be parsed is kept as none, so that every later verification fails. */
    fun initialize(caPem: String) {
        ca = runCatching { caPem.toByteArray().toX509Certificate() }.getOrNull()
    }

    /** True when [pem] is a certificate within its validity period and signed by the CA. */
    fun verifyCA(pem: String): Boolean = runCatching {
        val cert = pem.toByteArray().toX509Certificate()
        cert.checkValidity()
        cert.verify(ca!!.publicKey)
        true
    }.getOrDefault(false)

    /** The common name in the subject of [pem], or null. */
    fun getCn(pem: String): String? =
        X500Name.getInstance(pem.toByteArray().toX509Certificate().subjectX500Principal.encoded)
            .getRDNs(BCStyle.CN).firstOrNull()?.first?.value?.let { IETFUtils.valueToString(it) }
}
