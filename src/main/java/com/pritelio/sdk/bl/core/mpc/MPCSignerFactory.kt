/*
 * Hands out MPCSigner objects through the shared instance below. create first calls the
 * onMPCWrapper hook with the wrapper and then builds the signer. Unless a repository is passed in,
 * create builds a CertificateRepo from the same context and device id through
 * createCertificateRepo.
 */
package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider

/**
 * Singleton factory for [MPCSigner] instances
 */
class MPCSignerFactory {
    fun create(
        context: Context,
        deviceId: String,
        mpcWrapper: MPCWrapper,
        keyedSignatureProvider: KeyedSignatureProvider,
        certificateRepo: CertificateRepository = createCertificateRepo(context, deviceId),
    ): MPCSigner {
        onMPCWrapper(mpcWrapper)
        return MPCSigner(context, deviceId, mpcWrapper, keyedSignatureProvider, certificateRepo)
    }

    @VisibleForTesting
    fun createCertificateRepo(
        context: Context,
        deviceId: String,
    ): CertificateRepository {
        return CertificateRepo(context, deviceId)
    }

    // Test hook; does nothing in production.
    @VisibleForTesting
    @ExcludeFromJacocoGeneratedReport
    fun onMPCWrapper(mpcWrapper: MPCWrapper) {
    }

    companion object {
        /**
         * Built once when the companion object loads, though the public constructor still allows
         * other instances.
         */
        val instance: MPCSignerFactory = MPCSignerFactory()
    }
}
