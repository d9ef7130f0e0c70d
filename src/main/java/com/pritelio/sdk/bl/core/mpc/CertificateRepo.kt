/*
 * Supplies verification keys for MPC player messages, backed by per-player certificate keys that
 * StorageManager keeps for this device. A stored key that can already verify is returned at once.
 * Otherwise the player's certificate is downloaded through Api, checked by the current
 * environment's CertificateFetcher, and its public key is imported into the stored verifier. The
 * cloud cosigner path gets both the player id and the certificate from the server. A verified
 * non-mobile certificate also records its player id as the cloud cosigner id in storage.
 */
package com.pritelio.sdk.bl.core.mpc

import android.content.Context

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.pemToPublicKey
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.KeyedVerificationProvider
import com.pritelio.sdk.bl.logger.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

internal class CertificateRepo(context: Context, private val deviceId: DeviceId) : CoroutineScope,
    CertificateRepository {

    private val storageManager: StorageManager = StorageManager.get(context, deviceId)
    private val job = Job()
    /**
     * Work launched in this scope runs on the IO dispatcher under one shared job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    override suspend fun playerMessageVerifier(playerId: String): KeyedVerificationProvider? {
        val environment = storageManager.environment()
        // The raw playerId is converted to the cosigner format, which is the key for both the
        // storage lookup and the download request.
        val cosignerPlayerId = MPCWrapper.playerIdFormat(playerId)
        val certificateVerifier = storageManager.getPlayerCertificateKey(cosignerPlayerId)
        if (certificateVerifier.canVerify()) {
            Logger.i("$deviceId - certificate can be verified for " + playerId)
            return certificateVerifier
        }
        // if can't verify, check if it's mobile or not and act accordingly
        val isMobile = MPCWrapper.isMobile_PlayerId(playerId)
        Logger.i("$deviceId - requesting download certificate for $cosignerPlayerId,isMobile:$isMobile for env:${environment.env()}")
        try {
            // execute() makes a blocking network call in the calling coroutine, and any throw,
            // including one from verification or key import, is caught below and only logged.
            Api.with(storageManager).getPlayerCertificate(cosignerPlayerId).execute().run {
                if (isSuccessful) {
                    body()?.let {
                        Logger.i("$deviceId - downloaded certificate for cosignerPlayerId:$cosignerPlayerId" +
                            ", playerId:$playerId, for env:${environment.env()}")
                        // The mobile flag chooses the CA: untrusted for mobile players, trusted
                        // for all others.
                        val verified = environment.certificateFetcher().verifyPlayerCertificate(isMobile, it)
                        Logger.i("$deviceId - verified the certificate for $cosignerPlayerId,isMobile:$isMobile, verified: $verified for env:${environment.env()}")
                        if (verified) {
                            certificateVerifier.importKey(pemToPublicKey(it))
                            // Only non-mobile players are recorded as the cloud cosigner.
                            if (!isMobile) {
                                Logger.i("$deviceId - playerMessageVerifier: cloud cosigner certificate can be verified for $cosignerPlayerId for env:${environment.env()}")
                                storageManager.cloudCosignerPlayerId.set(cosignerPlayerId)
                            }
                        }
                    }
                } else {
                    Logger.e("$deviceId - could not download certificate for:$playerId , format: $cosignerPlayerId, isMobile:$isMobile")
                }
            }
        } catch (e: Throwable) {
            Logger.e(e, "$deviceId - failed to download certificate for $playerId, format: $cosignerPlayerId, isMobile:$isMobile")
        }
        // canVerify is checked again instead of tracking success, so a failed download, a non-2xx
        // response or an unverified certificate all end in null unless a key was imported.
        val canVerify = certificateVerifier.canVerify()
        if (canVerify) {
            Logger.i("$deviceId - certificate can be verified for $playerId, format: $cosignerPlayerId, isMobile:$isMobile")
            return certificateVerifier
        }
        Logger.e("$deviceId - certificate can NOT be verified for $playerId, format: $cosignerPlayerId, isMobile:$isMobile")
        return null
    }

    override suspend fun getCloudCosignerPlayerCertificate(): KeyedVerificationProvider? {
        val env = storageManager.environment()
        Logger.i("$deviceId - requesting to download certificate for cloud cosigner")
        // Declared outside the try so the catch block can log whichever player id was read before
        // the failure.
        var cosignerPlayerId: PlayerId? = null
        try {
            Api.with(storageManager).getCloudCosignerCertificate().execute().run {
                if (isSuccessful) {
                    body()?.let { response ->
                        cosignerPlayerId = response.playerId
                        val cert = response.cert
                        // A missing or empty id or certificate returns null at once, which skips
                        // the final error log.
                        if (cosignerPlayerId.isNullOrEmpty() || cert.isNullOrEmpty()) {
                            Logger.e("$deviceId - could not download certificate for cloud cosigner, playerId: $cosignerPlayerId")
                            return null
                        }
                        Logger.i("$deviceId - downloaded certificate for cosignerPlayerId:$cosignerPlayerId, for env:${env.env()}")
                        val verified = env.certificateFetcher().verifyPlayerCertificate(false, cert)
                        Logger.i("$deviceId - verified the certificate for $cosignerPlayerId, verified: $verified for env:${env.env()}")
                        if (verified) {
                            // The key is stored under the id exactly as the server returned it,
                            // without the playerIdFormat conversion.
                            val certificateVerifier = storageManager.getPlayerCertificateKey(cosignerPlayerId!!)
                            certificateVerifier.importKey(pemToPublicKey(cert))
                            // The verifier is returned only if the import leaves it able to
                            // verify; every other path falls through to the error log and null.
                            if (certificateVerifier.canVerify()) {
                                Logger.i("$deviceId - cloud cosigner certificate can be verified for $cosignerPlayerId for env:${env.env()}")
                                storageManager.cloudCosignerPlayerId.set(cosignerPlayerId!!)
                                return certificateVerifier
                            }
                        }
                    }
                } else {
                    Logger.e("$deviceId - could not download certificate for cloud cosigner")
                }
            }
        } catch (e: Throwable) {
            Logger.e(e, "$deviceId - failed to download cloud cosigner certificate for $cosignerPlayerId for env:${env.env()}")
        }
        Logger.e("$deviceId - cloud cosigner certificate can NOT be verified for $cosignerPlayerId for env:${env.env()}")

        return null
    }
}
