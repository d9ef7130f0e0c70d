package com.pritelio.sdk.bl.core.storage.signature

import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

/**
 * Verification bound to a single key. publicKey may be null, so callers must handle that.
 */
interface KeyedVerificationProvider {
    fun canVerify(): Boolean
    val publicKey: String?
    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun verify(data: ByteArray, signatureData: ByteArray): Boolean
}
