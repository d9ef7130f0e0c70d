// Stands in for the server's MPC message service: builds the MPCMessage envelopes and signs their JWTs.
package com.simple.ncw.server

import com.google.gson.GsonBuilder
import java.util.Base64
import java.util.UUID

internal val gson = GsonBuilder().disableHtmlEscaping().create()

private fun String.b64url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(toByteArray())

/**
 * An MPC message `{"id","txId","type","iat","rawMessage"}`. The JWT's claims are
 * `{"payload":{…},"signature":"<hex>","iat":<s>}`: [outer] signs `header.claims` (RS256), [inner]
 * signs the exact text of the payload member (the `signature` claim); with no [outer] the token is
 * unsigned (empty third part), as the SDK accepts only for the round messages.
 */
fun mpcMessage(type: String, txId: String, payload: Map<String, Any?>, outer: Identity? = null, inner: Identity? = null): Map<String, Any?> {
    val payloadJson = gson.toJson(mapOf("type" to type) + payload)
    val iat = System.currentTimeMillis()
    val claims = "{\"payload\":$payloadJson" + (inner?.let { ",\"signature\":\"${it.sign(payloadJson.toByteArray()).hex()}\"" } ?: "") + ",\"iat\":${iat / 1000}}"
    val signed = gson.toJson(mapOf("alg" to if (outer == null) "none" else "RS256", "typ" to "JWT")).b64url() + "." + claims.b64url()
    val signature = outer?.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it.sign(signed.toByteArray())) } ?: ""
    return mapOf("id" to UUID.randomUUID().toString(), "txId" to txId, "type" to type, "iat" to iat, "rawMessage" to "$signed.$signature")
}

/** An inner message of the sender, as `messages` holds it: the round model's JSON and its signature. */
fun innerMessage(payload: String, signer: Identity): Map<String, Any?> =
    mapOf("payload" to payload, "sig" to signer.sign(payload.toByteArray()).hex(), "version" to 6, "cosignerVersion" to 6)
