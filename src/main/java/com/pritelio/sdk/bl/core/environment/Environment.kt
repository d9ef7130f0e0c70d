/*
 * Describes one server environment: its name, indicator, default flag, log tag, the two
 * certificate texts and a CertificateFetcher built from them.
 */
package com.pritelio.sdk.bl.core.environment

import com.pritelio.sdk.bl.core.mpc.CertificateFetcher

interface Environment {
    fun certificateFetcher(): CertificateFetcher
    fun env(): String
    fun envIndicator(): String
    val isDefault: Boolean
    fun trustedCertificate(): String
    fun untrustedCertificate(): String
    val logTag : String
}
