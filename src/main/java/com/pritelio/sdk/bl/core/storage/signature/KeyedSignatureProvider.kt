/*
 * Adds signing with one key, via a listener or a suspending call.
 */
package com.pritelio.sdk.bl.core.storage.signature

interface KeyedSignatureProvider : KeyedVerificationProvider {
    fun canSign(): Boolean
    fun sign(toBeSigned: ByteArray, resultListener: SignatureResult)
    suspend fun sign(toBeSigned: ByteArray): SignedResult?
}
