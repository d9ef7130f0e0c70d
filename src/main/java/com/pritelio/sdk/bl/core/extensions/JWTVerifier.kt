/*
 * Checks a signature over raw bytes; the JWT checks call it, and fromVerifiedJWT treats false or
 * any thrown error as unverified.
 */
package com.pritelio.sdk.bl.core.extensions

import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

interface JWTVerifier {
    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun verifySignature(data: ByteArray, signature: ByteArray): Boolean
}
