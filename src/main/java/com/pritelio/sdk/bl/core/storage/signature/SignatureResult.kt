/*
 * Receives a SignedResult once a signing attempt finishes or fails.
 */
package com.pritelio.sdk.bl.core.storage.signature

interface SignatureResult {
    fun onSignatureResult(result: SignedResult)
}
