/*
 * Carries a takeover payload as JSON plus a hex signature of those exact JSON bytes. Sign fills
 * both fields on this same object and returns it, throwing ErrorSigning when signing cannot
 * produce a signature.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.mpc.ErrorSigning
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.runBlocking

@Keep
data class TakeoverRequestBody(
    @SerializedName("requestParamsJson")
    var requestParamsJson: String? = null,

    @SerializedName("paramSignature")
    var paramSignature: String? = null,
) {
    @Throws(ErrorSigning::class)
    fun sign(keyedSignerProvider: KeyedSignatureProvider, payload: TakeoverPayload): TakeoverRequestBody {
        // An empty key is rejected before the provider is ever called.
        if (payload.publicKeyPem.isEmpty()) {
            Logger.i("There is nothing to sign")
            throw ErrorSigning
        }

        // runBlocking holds the calling thread until the provider's suspendable sign finishes.
        // requestParamsJson is already set if the signature then turns out empty.
        val result = runBlocking {
            val payloadJson = Gson().toJson(payload)
            val signed = keyedSignerProvider.sign(payloadJson.toByteArray())
            requestParamsJson = payloadJson
            signed
        }
        val signatureHex = result?.signedPayload?.toHexString()
        // A null result and an empty signature both end in ErrorSigning.
        if (signatureHex.isNullOrEmpty()) {
            throw ErrorSigning
        }
        paramSignature = signatureHex
        return this
    }
}
