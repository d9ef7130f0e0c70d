/*
 * Stores a transaction as a JWT plus a local id, MPC flag, status and device id, and turns it into
 * a verified Transaction on demand. The lazy transaction property decodes the JWT payload claim
 * and checks the outer JWT signature, then the inner payload signature, then the metadata
 * signature. It discards the payload if any step fails or throws. It then copies the wrapper's
 * local fields onto the decoded Transaction and returns it only when Transaction.isValid passes,
 * otherwise null.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.auth0.android.jwt.JWT
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.extensions.HasPayload
import com.pritelio.sdk.bl.core.extensions.HasRequestType
import com.pritelio.sdk.bl.core.extensions.gson
import com.pritelio.sdk.bl.core.extensions.verifyInnerSignature
import com.pritelio.sdk.bl.core.extensions.verifyMetadataSignature
import com.pritelio.sdk.bl.core.utils.Base64Utils
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.annotations.SerializedName

@MapWrapper
data class TransactionWrapper(
    @KeyId
    @SerializedName("id")
    var id: String = "",
    @SerializedName("jwt")
    val jwt: String = "",
    @SerializedName("isMpc")
    val isMpc: Boolean = false,
    @SerializedName("status")
    val signingStatus: SigningStatus? = SigningStatus.SIGNED_BY_CLIENT,
    @SerializedName("deviceId")
    var deviceId: String = ""
) {
    /**
     * Computed once per instance and excluded from Gson output; yields null rather than throwing
     * on a decode or verification failure.
     */
    @delegate:Transient
    val transaction by lazy {
        val jwtVerifier = ServiceLocator.instance.jwtVerifier
        // request types accepted without a signature
        val exemptedFromValidationRequests = emptyArray<String>()
        var payload: Transaction? = null
        var isJwtValid = false
        var isPayloadValid = false
        var isMetaDataValid = false
        try {
            val jwt = JWT(jwt)
            payload = jwt.claims["payload"]?.asObject(Transaction::class.java)
            if (jwt.signature.isNotEmpty()) {
                // JWS signatures are base64url, so they are decoded URL-safe before verification.
                val signature = Base64Utils.decodeUrlSafe(jwt.signature)
                this@TransactionWrapper.jwt
                    .split(".")
                    .let {
                        // The signed input is the raw header and payload segments joined by a dot;
                        // the payload segment is also kept for the inner checks.
                        val jwtHeader = it[0]
                        val jwtPayload = it[1]
                        (jwtHeader + "." + jwtPayload).toByteArray(Charsets.UTF_8) to jwtPayload
                    }
                    .let {
                        // Exceptions from the verifier are logged and counted as invalid, as is a
                        // null result.
                        kotlin.runCatching {
                            jwtVerifier.verifySignature(it.first, signature)
                        }.onFailure { ex -> Logger.e(ex, "failed to parse jwt") }
                            .getOrNull().let { valid -> isJwtValid = valid == true }

                        if (isJwtValid) {
                            Logger.i("Verified message signature")
                            val hasPayload = (payload as? HasPayload) ?: kotlin.run {
                                Logger.i("payload does not have signature")
                                return@let
                            }
                            kotlin.runCatching { it.second.verifyInnerSignature(hasPayload) }
                                .onFailure { ex -> Logger.e(ex, "failed to parse inner signature") }
                                .getOrNull().let { valid -> isPayloadValid = valid == true }
                            if (isPayloadValid) {
                                // The metadata signature is only checked after the inner signature
                                // passes, so isMetaDataValid stays false otherwise.
                                kotlin.runCatching { it.second.verifyMetadataSignature(hasPayload) }
                                    .onFailure { ex -> Logger.e(ex, "failed to parse meta data signature") }
                                    .getOrNull().let { valid -> isMetaDataValid = valid == true }
                            }
                            if (!isPayloadValid || !isMetaDataValid) {
                                Logger.w("the message could not be verified, verifiedInnerSignature: $isPayloadValid, verifiedMetadataSignature: $isMetaDataValid")
                                payload = null
                            }
                        } else {
                            Logger.w("the message could not be verified")
                            payload = null
                        }
                    }
            } else {
                // Round-trips the decoded payload through Gson to read only its request type;
                // unsigned tokens survive only if that type is listed in
                // exemptedFromValidationRequests.
                val requestType = gson.toJson(payload).let {
                    gson.fromJson(it, HasRequestType::class.java).requestType
                }
                if (requestType !in exemptedFromValidationRequests) {
                    payload = null
                    Logger.w("expected to find $requestType in exempted from validation requests")
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex, "Could not read jwt")
            payload = null
        }
        payload?.apply {
            this.isMPC = this@TransactionWrapper.isMpc
            // issuedAt is converted to epoch milliseconds, or 0 when the token has no iat claim.
            this.iat = JWT(jwt).issuedAt?.time ?: 0
            this.deviceId = this@TransactionWrapper.deviceId
            this.status = this@TransactionWrapper.status
        }

        // Final gate: a verified payload that fails Transaction.validate is also returned as null.
        payload?.takeIf { it.isValid() }
    }

    /**
     * Falls back to SIGNED_BY_CLIENT when the stored status is null.
     */
    val status: SigningStatus
        get() = signingStatus ?: SigningStatus.SIGNED_BY_CLIENT

    /**
     * Leaves out the jwt and never touches the lazy transaction, so printing does not trigger
     * verification.
     */
    override fun toString(): String {
        return "TransactionWrapper(id='$id', isMpc=$isMpc, status=$status)"
    }


}
