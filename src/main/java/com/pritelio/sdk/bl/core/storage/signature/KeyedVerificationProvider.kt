package com.pritelio.sdk.bl.core.storage.signature

import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

/**
 * Verification bound to a single key. getPublicKey may return null, so callers must handle that.
 */
interface KeyedVerificationProvider {
    fun canVerify(): Boolean
    fun getPublicKey(): String?
    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun verify(data: ByteArray, signatureData: ByteArray): Boolean
}
