/*
 * Holds one environment's values as loaded from assets and returns them through the Environment
 * getters. Because this is a data class, equality and hashing use the seven constructor
 * properties, including context, and leave out the fetcher field.
 */
package com.pritelio.sdk.bl.core.environment

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.CertificateFetcher

data class EnvironmentImpl(
    val context: Context,
    private val env: String,
    override val isDefault: Boolean,
    private val envIndicator: String,
    private val trustedCertificate: String,
    private val untrustedCertificate: String,
    override val logTag: String
) : Environment {
    /**
     * Built once at construction from the two certificate strings, so every certificateFetcher()
     * call returns the same instance.
     */
    private val certificateFetcher: CertificateFetcher =
        CertificateFetcher(trustedCertificate, untrustedCertificate)

    override fun certificateFetcher(): CertificateFetcher = certificateFetcher

    override fun env(): String = env

    override fun envIndicator(): String = envIndicator

    override fun trustedCertificate(): String = trustedCertificate

    override fun untrustedCertificate(): String = untrustedCertificate
}
