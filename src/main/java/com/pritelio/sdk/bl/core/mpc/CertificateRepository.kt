/*
 * Contract for getting a verifier for a given player's messages or for the cloud cosigner, or
 * null.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.storage.signature.KeyedVerificationProvider

interface CertificateRepository {

    suspend fun playerMessageVerifier(playerId: String): KeyedVerificationProvider?

    suspend fun getCloudCosignerPlayerCertificate(): KeyedVerificationProvider?
}
