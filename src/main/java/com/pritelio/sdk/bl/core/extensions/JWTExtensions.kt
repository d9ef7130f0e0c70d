/*
 * Extracts a typed object from the "payload" claim of a JWT and, in the verified path, returns it
 * only after its checks pass. fromJWT only decodes. fromVerifiedJWT first checks the outer
 * signature over header.payload with the supplied JWTVerifier. If the object implements
 * HasPayload, it then runs verifyInnerSignature and, only if that passes, verifyMetadataSignature,
 * both on the same base64url payload segment. Unsigned tokens pass only when their requestType is
 * in the allowed skip list, and every failure is logged and turned into null or false.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep

import com.auth0.android.jwt.JWT
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.isNotZeroBytes
import com.pritelio.jsonc.JsonC
import com.pritelio.sdk.bl.core.utils.Base64Utils
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson

import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

/**
 * One Gson shared by all the functions below; it has to stay public because the public inline
 * reified functions reference it at their call sites.
 */
val gson = Gson()

/**
 * A malformed token or a failed mapping is logged and returns null; a missing payload claim also
 * gives null through the safe call.
 */
@Keep
inline fun <reified T> String.fromJWT(): T? {
    return try {
        val jwt = JWT(this)
        jwt.claims["payload"]?.asObject(T::class.java)
    } catch (e: Exception) {
        Logger.e(e, "Could not read jwt")
        null
    }
}

/**
 * Returns the payload only when every check that applies passes; T is reified so the claim can be
 * mapped to T::class.java at the call site.
 */
@Keep
inline fun <reified T> String.fromVerifiedJWT(allowedSkipValidationTypes: Array<String> = arrayOf(), jwtVerifier: JWTVerifier): T? {
    return try {
        val jwt = JWT(this)
        val claim = jwt.claims["payload"]
        val extractedObject = claim?.asObject(T::class.java)

        if (jwt.signature.isNotEmpty()) {
            val signature = Base64Utils.decodeUrlSafe(jwt.signature)

            // The signed data is the first two segments joined by a dot, so token a.b.c gives a.b;
            // the payload segment b is reused for the inner checks.
            val jwtSegments = this.split(".")
            val header = jwtSegments[0]
            val payload = jwtSegments[1]
            val signedData = header + "." + payload
            // An exception from the verifier counts as unverified, so the token falls through to
            // the null branch.
            val verified = runCatching {
                jwtVerifier.verifySignature(
                    signedData.toByteArray(),
                    signature
                )
            }
                .onFailure {
                    Logger.e(it, "failed to parse jwt")
                }
                .getOrDefault(false)
            if (verified) {
                Logger.i("Verified message signature")
                // Objects that don't implement HasPayload get no inner checks and are returned
                // once the outer signature holds.
                val hasPayload = extractedObject as? HasPayload
                if (hasPayload != null) {
                    val verifiedInnerSignature = runCatching { payload.verifyInnerSignature(hasPayload) }
                        .onFailure {
                            Logger.e(it, "failed to parse inner signature")
                        }
                        .getOrDefault(false)
                    // Metadata is checked only after the inner signature passes, so a failed inner
                    // check never reaches metadata parsing.
                    val verifiedMetadataSignature = if (verifiedInnerSignature) {
                        runCatching { payload.verifyMetadataSignature(hasPayload) }
                            .onFailure {
                                Logger.e(it, "failed to parse meta data signature")
                            }.getOrDefault(false)
                    } else {
                        false
                    }
                    if (verifiedInnerSignature && verifiedMetadataSignature) {
                        extractedObject
                    } else {
                        Logger.w("the message could not be verified, verifiedInnerSignature: $verifiedInnerSignature, verifiedMetadataSignature: $verifiedMetadataSignature")
                        null
                    }
                } else {
                    Logger.i("payload does not have signature")
                    extractedObject
                }
            } else {
                Logger.w("the message could not be verified")
                null
            }
        } else {
            // no signature
            val jsonTree = gson.toJson(extractedObject)
            val requestTypeFromJson = gson.fromJson(jsonTree, HasRequestType::class.java)
            // With the default empty array, no unsigned token is accepted.
            if (allowedSkipValidationTypes.contains(requestTypeFromJson.requestType)) {
                extractedObject
            } else {
                Logger.w("expected to find ${requestTypeFromJson.requestType} in exempted from validation requests")
                null
            }
        }
    } catch (e: Exception) {
        Logger.e(e, "Could not read jwt")
        null
    }
}

/**
 * Decodes the base64url segment and reads the hex signature from the raw JSON. It then verifies
 * that signature against the payload JsonC extracts; requestType is read only for logging. The
 * verifier is not called when the signature or the verifier is missing, and the function returns
 * false. Verifier exceptions propagate, and fromVerifiedJWT catches them.
 */
@Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, SignatureException::class)
fun String.verifyInnerSignature(hasPayload: HasPayload): Boolean {
    val receivedData = Base64Utils.decodeUrlSafe(this)
    val decodedPayload = JsonC().getPayloadFromJsonData(receivedData)
    val verifier = hasPayload.payloadVerifier()

    val innerSign = gson.fromJson(String(receivedData, Charsets.UTF_8), HasInnerSignature::class.java)
    val requestTypeFromOriginalPayload = gson.fromJson(decodedPayload, HasRequestType::class.java)

    val signature = innerSign.signature?.fromHexString()

    return if (signature != null && verifier != null && signature.isNotZeroBytes()) {
        val isVerified = verifier.verifySignature(decodedPayload.toByteArray(), signature)
        if (isVerified) {
            Logger.i("verified inner signature")
        } else {
            Logger.w("payload not verified for: ${requestTypeFromOriginalPayload.requestType}")
        }
        isVerified
    } else {
        Logger.w("expected to find signature in ${requestTypeFromOriginalPayload.requestType}")
        false
    }
}

/**
 * Parses the extracted payload as MetaDataPayload and checks the metadata string against the
 * signature entry whose id matches the metadata certificate. With no signatures it returns true
 * only when metadata is null or empty, so an unsigned payload with metaData "x" is rejected.
 */
@Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, SignatureException::class)
fun String.verifyMetadataSignature(hasPayload: HasPayload): Boolean {
    val receivedData = Base64Utils.decodeUrlSafe(this)
    val decodedPayload = JsonC().getPayloadFromJsonData(receivedData)
    val payload = gson.fromJson(decodedPayload, MetaDataPayload::class.java)
    val hasMetadataSignature = if (payload.signature.isNullOrEmpty() == false) {
        true
    } else {
        Logger.w("payload does not have meta data signature")
        false
    }

    // without metadata signatures the payload is accepted only if it carries no metadata
    if (!hasMetadataSignature) {
        return payload.metadata.isNullOrEmpty()
    }

    // If no entry's id matches the certificate id, this is null and the method ends up returning
    // false on either branch below.
    val signatureByteArray = payload.signature?.find { it.id == hasPayload.metadataVerificationCertificate()?.id }?.signature?.fromHexString()

    // The verifier signs over the UTF-8 bytes of the metadata string itself.
    val payloadData = payload.metadata?.toByteArray()
    val verifier = hasPayload.metadataPayloadVerifier()
    return if (
        payloadData != null
        && verifier != null
        && signatureByteArray.isNotZeroBytes()
        && payloadData.isNotZeroBytes()
    ) {
        if (signatureByteArray == null) {
            Logger.w("payload has meta data but cant get metadata signature")
            false
        } else {
            val isVerified = verifier.verifySignature(payloadData, signatureByteArray)
            if (isVerified) {
                Logger.i("payload has meta data signature, meta data verified")
            } else {
                Logger.w("payload has meta data signature, but it failed to be verified")
            }
            isVerified
        }
    } else {
        Logger.w("payload has meta data signature, but it could not be verified")
        false
    }
}
