package com.pritelio.sdk.bl.core.environment

import android.content.Context
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.core.mpc.CertificateFetcher
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.core.storage.GROUP_PREFIX
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.preferences.SignatureVerifier

/**
 * Holds the environments loaded from assets/environments and picks each device's one by the
 * descriptor it was initialized with, kept in its StorageManager.
 */
class EnvironmentProvider private constructor() {
    private var environments: List<EnvironmentImpl> = listOf()

    /**
     * Also gives every service certificate type a verifier for each environment.
     */
    fun setAvailableEnvironments(envs: ArrayList<EnvironmentImpl>) {
        environments = envs.toList()
        envs.forEach { env ->
            CertificateType.values().forEach {
                it.signatureVerifiers[env.env()] = SignatureVerifier(
                    env.context, "$GROUP_PREFIX${env.env()}", it.id, CertificateStore.prefix, FullKeyDataConverter()
                )
            }
        }
    }

    fun availableEnvironments(): List<Environment> = environments

    /**
     * The environment named by the device's descriptor, else the default one, else EMPTY.
     */
    fun environment(context: Context, deviceId: String): Environment {
        val descriptor = StorageManager.get(context, deviceId).environment.value()
        return environments.find { it.env() == descriptor }
            ?: environments.find { it.isDefault }
            ?: EMPTY
    }

    fun initEnvironment(context: Context, deviceId: String, envDescriptor: String) {
        StorageManager.get(context, deviceId).environment.set(envDescriptor)
    }

    fun removeEnvironment(context: Context, deviceId: String) {
        StorageManager.get(context, deviceId).environment.remove()
    }

    companion object {
        val instance = EnvironmentProvider()

        /**
         * Stands for no environment: every value is empty and it verifies no certificate.
         */
        val EMPTY: Environment = object : Environment {
            private val certificateFetcher by lazy { CertificateFetcher("", "") }
            override fun certificateFetcher(): CertificateFetcher = certificateFetcher
            override fun env(): String = ""
            override fun envIndicator(): String = ""
            override val isDefault: Boolean = false
            override fun trustedCertificate(): String = ""
            override fun untrustedCertificate(): String = ""
            override val logTag: String = ""
        }
    }
}
