/*
 * Signs and verifies bytes with a key chosen by keyId on each call. Signing reports either through
 * a SignatureResult listener or through a suspending variant that returns a SignedResult.
 */
package com.pritelio.sdk.bl.core.storage.signature

import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

interface SignatureProvider {
    fun sign(keyId: String, toBeSigned: ByteArray, resultListener: SignatureResult)
    /**
     * The suspending form may yield null, so callers must handle a missing result.
     */
    suspend fun sign(keyId: String, toBeSigned: ByteArray): SignedResult?
    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun verify(keyId: String, data: ByteArray, signatureData: ByteArray): Boolean
}
