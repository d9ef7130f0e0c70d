package com.pritelio.sdk.bl.core

import android.content.Context
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.extensions.CertificateVerifier
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.mpc.CertificateVerifierImpl
import com.pritelio.sdk.bl.core.mpc.JWTVerifierImpl
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.takeover.TakeoverRepo

/**
 * The process-wide verifiers and the takeover repo of each device.
 */
class ServiceLocator private constructor() {
    /**
     * Verifies the outer signature of MPC messages and transactions.
     */
    val jwtVerifier: JWTVerifier = JWTVerifierImpl(CertificateType.ZeeService)

    /**
     * Verifies the outer signature of the NCW service's messages.
     */
    val ncwJWTVerifier: JWTVerifier = JWTVerifierImpl(CertificateType.NCWService)

    val certificateVerifier: CertificateVerifier = CertificateVerifierImpl()

    private val takeoverRepos = HashMap<String, TakeoverRepo>()

    fun payloadVerifier(type: CertificateType?): JWTVerifier? = type?.let { JWTVerifierImpl(it) }

    fun metadataPayloadVerifier(type: CertificateType?): JWTVerifier? = type?.let { JWTVerifierImpl(it) }

    /**
     * One repo per deviceId, so a takeover's key pair lives as long as the process.
     */
    fun getTakeoverRepo(context: Context, deviceId: String): TakeoverRepo = synchronized(takeoverRepos) {
        takeoverRepos.getOrPut(deviceId) {
            TakeoverRepo(RSAMemoryPasswordCryptoPreference(context, deviceId, "takeover"))
        }
    }

    companion object {
        val instance = ServiceLocator()
    }
}
