/*
 * Re-downloads the service certificates for the stored environment, verifies every
 * CertificateType's certificate against its trusted value, and only then imports each one into
 * that type's signature verifier for the environment. Calls are serialized by one mutex shared by
 * the whole process, so a caller waiting on it can find the flag set by an earlier caller and
 * return true without a network call. The combined result is written to
 * isDownloadedServiceCertificates, except on the early returns for an already-set flag or a null
 * body. Because of the short-circuit `&&`, a failed verification skips the import entirely.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.mpcwrapper.fromCertificate
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.environment.Environment
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared by every Api instance, so concurrent downloads for any storage manager run one at a time.
 */
private val redownloadMutex = Mutex()

suspend fun Api.redownloadCertificates(storageManager: StorageManager): Boolean {
    return redownloadMutex.withLock {
        try {
            val environment = storageManager.environment()
            val env = environment.env()
            val deviceId = storageManager.deviceId()

            // Returning here leaves the stored flag untouched, so it stays true.
            if (storageManager.isDownloadedServiceCertificates.value()) {
                Logger.i("$deviceId - Certificates already downloaded for env:$env logTag:${environment.logTag}")
                return@withLock true
            }

            Logger.i("$deviceId - start redownloadCertificates for env:$env logTag:${environment.logTag}")
            val response = with(storageManager).getServiceCertificates().execute()
            val body = response.body()

            Logger.i("$deviceId - redownloadCertificates isSuccessful: ${response.isSuccessful} for env:$env logTag:${environment.logTag}")
            if (body == null) {
                Logger.e("$deviceId - CertificatesResponse body is null for env:$env logTag:${environment.logTag}")
                // A missing body is not stored as the download state
                return@withLock false
            }
            (verifyCertificates(deviceId, environment, body, env) && importCertificates(body, env)).let { importResult ->
                response.isSuccessful && importResult
            }
        } catch (e: Throwable) {
            // Any Throwable, including one from execute(), yields false, and that false is stored
            // as the download state.
            Logger.e(e, "Failed to redownload certificates")
            false
        }.also { isDownloadedServiceCertificates ->
            storageManager.isDownloadedServiceCertificates.set(isDownloadedServiceCertificates)
        }
    }
}

/**
 * Checks the types in enum order and returns false at the first type that has no verifier for env,
 * no key in the body, a failed verification or a thrown exception.
 */
private fun verifyCertificates(deviceId: String, environment: Environment, body: CertificatesResponse, env: String): Boolean {
    for (certificateType in CertificateType.values().toList()) {
        if (certificateType.signatureVerifiers[env] == null) {
            Logger.e("$deviceId - Expecting certificateType:$certificateType signatureVerifier for env:$env logTag: ${environment.logTag} to be initialized by now")
            return false
        }

        val certificate = body.getKey(certificateType.name) ?: run {
            Logger.e("certificate = ${certificateType.name} doesn't exist in body")
            return false
        }

        // runCatching is inline, so the `return false` inside it leaves verifyCertificates
        // directly, and only a thrown exception reaches verificationError.
        val verificationError = runCatching {
            val isVerified = ServiceLocator.instance.certificateVerifier
                .verifyCertificate(env, certificate, certificateType.trusted, )

            Logger.i("${certificateType.name} verified successfully ?  $isVerified")

            if (!isVerified) {
                return false
            }
        }.exceptionOrNull()

        if (verificationError != null) {
            Logger.i("Couldn't verify certificate:${certificateType.name}")
            return false
        }
    }

    Logger.i("Finished verifying certificates")
    return true
}

/**
 * Unlike verification, this keeps going through every type after a failure, so each available
 * certificate is still imported and any failure only turns the final result false.
 */
private fun importCertificates(body: CertificatesResponse, env: String): Boolean {
    var importResult = true
    for (certificateType in CertificateType.values().toList()) {
        body.getKey(certificateType.name)?.let { certificate ->
            runCatching {
                // Success is judged by canVerify() after the import; if no verifier exists for
                // env, both safe calls yield null, and the type counts as a failure.
                certificateType.signatureVerifiers[env]?.importKey(certificate.fromCertificate())
                if (certificateType.signatureVerifiers[env]?.canVerify() == true) {
                    Logger.i("successfully imported: ${certificateType.name}")
                } else {
                    Logger.i("unable to import: ${certificateType.name}")
                    importResult = false
                }
            }.onFailure {
                Logger.i("Could not import certificate:${certificateType.name}")
                importResult = false
            }
        } ?: kotlin.run {
            Logger.d("certificate = ${certificateType.name} doesn't exist in body")
            importResult = false
        }
    }
    Logger.i("Finished import all certificates with result: $importResult")
    return importResult
}
