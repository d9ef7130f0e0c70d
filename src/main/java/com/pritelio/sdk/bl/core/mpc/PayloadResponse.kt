/*
 * Wraps an MPCResponse and produces signed replies and rejection replies. signed turns the inner
 * payload into JSON with Gson and signs those bytes through the keyed provider on a blocking
 * coroutine. It then replaces the payload with the JSON string and stores the hex signature,
 * changing and returning the same object. reject builds a JSON body according to the phase and
 * wraps it in a new response marked immediate.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.runBlocking

data class PayloadResponse(
    @SerializedName("payload")
    val payload: MPCResponse,
) {
    @Throws(ErrorSigning::class)
    fun signed(keyedSignerProvider: KeyedSignatureProvider): PayloadResponse {
        // A null payload is only logged: Gson turns null into the text null, and that text is what
        // gets signed.
        if (payload.payload == null) {
            Logger.i("There is nothing to sign")
        }

        val json = Gson().toJson(payload.payload)

        // runBlocking holds the calling thread until sign returns.
        val signature =
            runBlocking { keyedSignerProvider.sign(json.toByteArray()) }

        payload.payload = json
        // The payload has already been replaced by its JSON by this point, so ErrorSigning leaves
        // the object holding unsigned JSON.
        payload.signature = signature?.signedPayload?.toHexString() ?: throw ErrorSigning
        return this
    }

    companion object {
        fun reject(
            playerId: String,
            transaction: String,
            phase: Phase,
            recipients: ArrayList<String>,
            reason: String? = null,
        ): PayloadResponse {
            val payload =
                when (phase) {
                    // Only MPC_ERROR_SIGNING sends the transaction as both txId and keyId, with a
                    // reason defaulting to ERROR_UNEXPECTED. For other phases Gson drops the null
                    // fields, so the body is just {"keyId":"<transaction>"}.
                    Phase.MPC_ERROR_SIGNING, -> Payload(
                        txId = transaction, keyId = transaction, reason = reason ?: "ERROR_UNEXPECTED",
                    )

                    else -> {
                        Payload(keyId = transaction, txId = null, reason = null)
                    }
                }

            val json = Gson().toJson(payload)

            return PayloadResponse(
                MPCResponse(
                    playerId = playerId,
                    transaction = transaction,
                    phase = phase,
                    payload = json,
                    recipients = recipients.toTypedArray(),
                    metaData = MetaData(true),
                ),
            )
        }
    }
}
