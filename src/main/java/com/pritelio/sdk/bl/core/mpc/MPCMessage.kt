/*
 * MPCMessage wraps a JWT string and lazily decodes its "payload" claim in three ways: as
 * MPCMessagePayload, as Transaction, and as NCWServiceMessagePayload, returning each only after
 * its checks pass. For a signed token, each decoder verifies the outer signature with a verifier
 * from ServiceLocator. If the decoded payload implements HasPayload, it then checks the inner and
 * then the metadata signature, and returns null on any failure or exception. The lazy properties
 * are kotlin.jvm.Transient, so Gson skips them when serializing, and each is computed at most once
 * per instance. isValid checks the envelope fields and, for certain message types, forces one of
 * the lazy decodes to match its transaction id against txId.
 */
package com.pritelio.sdk.bl.core.mpc

import androidx.annotation.Keep
import com.auth0.android.jwt.JWT
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.extensions.HasPayload
import com.pritelio.sdk.bl.core.extensions.HasRequestType
import com.pritelio.sdk.bl.core.extensions.gson
import com.pritelio.sdk.bl.core.extensions.verifyInnerSignature
import com.pritelio.sdk.bl.core.extensions.verifyMetadataSignature
import com.pritelio.sdk.bl.core.storage.models.Transaction
import com.pritelio.sdk.bl.core.utils.Base64Utils
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

/**
 * Every constructor field has a default, and the empty strings and UNKNOWN are rejected later by
 * isValid. An instance built from partial data can therefore exist but never validates.
 */
@Keep
data class MPCMessage(
	@SerializedName("id") val id: String = "",
	@SerializedName("rawMessage") val rawMessage: String = "",
	@SerializedName("iat") val iat: Long = Long.MIN_VALUE,
	@SerializedName("type") val messageType: MessageType? = MessageType.UNKNOWN,
	@SerializedName("txId") val txId: String? = null
) {
	/**
	 * Decoded and verified with jwtVerifier on first access. The outcome, payload or null, is
	 * cached for the life of the instance.
	 */
	@delegate:Transient
	val payload: MPCMessagePayload? by lazy {
		Logger.i("parsing messageType:$messageType")
		val jwtVerifier = ServiceLocator.instance.jwtVerifier
		try {
			val jwt = JWT(rawMessage)
			// asObject gives null when the token has no "payload" claim, and that null flows
			// through to the branches below.
			val payload = jwt.claims["payload"]?.asObject(MPCMessagePayload::class.java)
			when (jwt.signature.isNotEmpty()) {
				true -> {
					// JWT segments are base64url encoded, so the third segment is decoded with the
					// URL-safe alphabet before verification.
					val signature = Base64Utils.decodeUrlSafe(jwt.signature)
					val jwtParts = rawMessage.split(".")
					// The signing input is the first two segments joined by a dot: for
					// "aaa.bbb.ccc" it is "aaa.bbb".
					val data = "${jwtParts[0]}.${jwtParts[1]}"
					// runCatching turns a verifier exception into a failed check instead of
					// letting it escape the lazy block.
					val verifiedMessage = runCatching {
						jwtVerifier.verifySignature(
							data = data.toByteArray(),
							signature = signature
						)
					}
						.onFailure { Logger.e(it, "failed to parse jwt") }
						.getOrDefault(false)
					if (!verifiedMessage) {
						Logger.w("the message could not be verified")
						return@lazy null
					}
					Logger.i("Verified message signature")
					// A payload without HasPayload carries no inner signatures, so passing the
					// outer check is enough to return it.
					if (payload !is HasPayload) {
						Logger.i("payload does not have signature")
						return@lazy payload
					}
					// The inner signature is checked against the raw base64url payload segment,
					// not against a re-serialized copy of the decoded object.
					val verifiedInnerSignature = runCatching { jwtParts[1].verifyInnerSignature(payload) }
						.onFailure { Logger.e(it, "failed to parse inner signature") }
						.getOrDefault(false)

					// The metadata check runs only after the inner check passes. A failed inner
					// check therefore logs both as false.
					val verifiedMetadataSignature = when (verifiedInnerSignature) {
						true -> runCatching { jwtParts[1].verifyMetadataSignature(payload) }
							.onFailure { Logger.e(it, "failed to parse meta data signature") }
							.getOrDefault(false)
						false -> false
					}
					when (verifiedInnerSignature && verifiedMetadataSignature) {
						true -> payload
						else -> {
							Logger.w("the message could not be verified, verifiedInnerSignature: $verifiedInnerSignature, verifiedMetadataSignature: $verifiedMetadataSignature")
							null
						}
					}
				}
				else -> {
					// With no signature, the envelope's message type, not a field of the payload,
					// must be in allowedSkipValidationTypes.
					when (allowedSkipValidationTypes.contains(type.name)) {
						// An unsigned token is accepted only when its type is in
						// allowedSkipValidationTypes. For example, an unsigned MPC_START_SIGNING
						// message yields null, while an unsigned UNKNOWN message returns its
						// payload.
						true -> payload
						false -> {
							Logger.w("expected to find $type in exempted from validation requests")
							null
						}
					}
				}
			}
		} catch (e: Exception) {
			// A malformed token, for example one without three segments, is caught here and yields
			// null.
			Logger.e(e, "Could not read jwt")
			null
		}
	}

	/**
	 * Uses the same verification path as payload but decodes the claim as Transaction. isValid
	 * reads its id for MPC_STOP_SIGNING messages.
	 */
	@delegate:Transient
	val mpcTransaction: Transaction? by lazy {
		val jwtVerifier = ServiceLocator.instance.jwtVerifier
		try {
			val jwt = JWT(rawMessage)
			val payload = jwt.claims["payload"]?.asObject(Transaction::class.java)
			when (jwt.signature.isNotEmpty()) {
				true -> {
					val signature = Base64Utils.decodeUrlSafe(jwt.signature)
					val jwtParts = rawMessage.split(".")
					val data = "${jwtParts[0]}.${jwtParts[1]}"
					val verifiedMessage = runCatching {
						jwtVerifier.verifySignature(
							data = data.toByteArray(),
							signature = signature
						)
					}
						.onFailure { Logger.e(it, "failed to parse jwt") }
						.getOrDefault(false)
					if (!verifiedMessage) {
						Logger.w("the message could not be verified")
						return@lazy null
					}
					Logger.i("Verified message signature")
					val signedPayload = payload as? HasPayload
					if (signedPayload == null) {
						Logger.i("payload does not have signature")
						return@lazy payload
					}
					val verifiedInnerSignature = runCatching { jwtParts[1].verifyInnerSignature(signedPayload) }
						.onFailure { Logger.e(it, "failed to parse inner signature") }
						.getOrDefault(false)

					val verifiedMetadataSignature = when (verifiedInnerSignature) {
						true -> runCatching { jwtParts[1].verifyMetadataSignature(signedPayload) }
							.onFailure { Logger.e(it, "failed to parse meta data signature") }
							.getOrDefault(false)
						false -> false
					}
					when (verifiedInnerSignature && verifiedMetadataSignature) {
						true -> payload
						else -> {
							Logger.w("the message could not be verified, verifiedInnerSignature: $verifiedInnerSignature, verifiedMetadataSignature: $verifiedMetadataSignature")
							null
						}
					}
				}
				else -> {
					// The payload is round-tripped through Gson only to read requestType for the
					// warning. Checking membership in an empty array means this branch never
					// returns the payload, and any exception from the conversion is caught below
					// as null.
					val clazz =
						gson.fromJson(gson.toJson(payload), HasRequestType::class.java)
					// no request types are exempted from validation here
					when (emptyArray<String>().contains(clazz.requestType)) {
						true -> payload
						false -> {
							Logger.w("expected to find ${clazz.requestType} in exempted from validation requests")
							null
						}
					}
				}
			}
		} catch (e: Exception) {
			Logger.e(e, "Could not read jwt")
			null
		}
	}

	/**
	 * Uses the same verification path, but checks the outer signature with ncwJWTVerifier instead
	 * of jwtVerifier. isValid reads its transaction for TRANSACTION_FAILURE messages.
	 */
	@delegate:Transient
	val ncwServiceMessagePayload: NCWServiceMessagePayload? by lazy {
		val ncwJWTVerifier = ServiceLocator.instance.ncwJWTVerifier
		try {
			val jwt = JWT(rawMessage)
			val payload = jwt.claims["payload"]?.asObject(NCWServiceMessagePayload::class.java)
			when (jwt.signature.isNotEmpty()) {
				true -> {
					val signature = Base64Utils.decodeUrlSafe(jwt.signature)
					val jwtParts = rawMessage.split(".")
					val data = "${jwtParts[0]}.${jwtParts[1]}"
					val verifiedMessage = runCatching {
						ncwJWTVerifier.verifySignature(
							data = data.toByteArray(),
							signature = signature
						)
					}
						.onFailure { Logger.e(it, "failed to parse jwt") }
						.getOrDefault(false)
					if (!verifiedMessage) {
						Logger.w("the message could not be verified")
						return@lazy null
					}
					Logger.i("Verified message signature")
					val signedPayload = payload as? HasPayload
					if (signedPayload == null) {
						Logger.i("payload does not have signature")
						return@lazy payload
					}
					val verifiedInnerSignature = runCatching { jwtParts[1].verifyInnerSignature(signedPayload) }
						.onFailure { Logger.e(it, "failed to parse inner signature") }
						.getOrDefault(false)

					val verifiedMetadataSignature = when (verifiedInnerSignature) {
						true -> runCatching { jwtParts[1].verifyMetadataSignature(signedPayload) }
							.onFailure { Logger.e(it, "failed to parse meta data signature") }
							.getOrDefault(false)
						false -> false
					}
					when (verifiedInnerSignature && verifiedMetadataSignature) {
						true -> payload
						else -> {
							Logger.w("the message could not be verified, verifiedInnerSignature: $verifiedInnerSignature, verifiedMetadataSignature: $verifiedMetadataSignature")
							null
						}
					}
				}
				else -> {
					val clazz =
						gson.fromJson(gson.toJson(payload), HasRequestType::class.java)
					// no request types are exempted from validation here
					when (emptyArray<String>().contains(clazz.requestType)) {
						true -> payload
						false -> {
							Logger.w("expected to find ${clazz.requestType} in exempted from validation requests")
							null
						}
					}
				}
			}
		} catch (e: Exception) {
			Logger.e(e, "Could not read jwt")
			null
		}
	}

	/**
	 * Gson can store null in messageType, for example for an unrecognized enum name, despite the
	 * default, so type maps null to UNKNOWN.
	 */
	@delegate:Transient
	val type: MessageType by lazy {
		messageType ?: MessageType.UNKNOWN
	}

	/**
	 * Returns true only when the id is non-null and equal to txId. A lazy payload that failed
	 * verification is null here, so failed verification makes the message invalid.
	 */
	private fun isTransactionIdValid(transaction: String?): Boolean {
		if (transaction == null) {
			Logger.w("Invalid MPCMessage: transaction is null or invalid for messageType:$messageType")
			return false
		}

		if (transaction != txId) {
			Logger.w("Invalid MPCMessage: JWT txId is different from transaction id")
			return false
		}

		return true
	}

	/**
	 * The cheap field checks come first. The lazy decode, with its signature verification, is
	 * reached only for the two types handled below.
	 */
	fun isValid(): Boolean {
		// id is required
		if (id.isEmpty()) {
			Logger.w("Invalid MPCMessage: id is empty")
			return false
		}

		// txId is required
		if (txId.isNullOrEmpty()) {
			Logger.w("Invalid MPCMessage: txId is empty")
			return false
		}

		// rawMessage is required
		if (rawMessage.isEmpty()) {
			Logger.w("Invalid MPCMessage: rawMessage is empty")
			return false
		}

		// type is required and cannot be UNKNOWN
		if (type == MessageType.UNKNOWN) {
			Logger.w("Invalid MPCMessage: messageType is UNKNOWN")
			return false
		}

		// For TRANSACTION_FAILURE the NCW payload's transaction must equal txId, and for
		// MPC_STOP_SIGNING the Transaction id must. For example, txId "t1" with a payload id "t2"
		// fails. All other types pass without reading a payload.
		if (typesOfNcwServiceMessages.contains(messageType)) {
			if (!isTransactionIdValid(ncwServiceMessagePayload?.transaction))
				return false
		} else {
			if (messageType == MessageType.MPC_STOP_SIGNING) {
				if(!isTransactionIdValid(mpcTransaction?.id)) return false
			}
		}

		return true
	}

	/**
	 * Compares only the constructor fields and never touches the lazy payloads, so comparing two
	 * messages triggers no decoding. The raw messageType is compared, so null and UNKNOWN are not
	 * equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is MPCMessage) return false

		if (id != other.id) return false
		if (rawMessage != other.rawMessage) return false
		if (iat != other.iat) return false
		if (messageType != other.messageType) return false
		if (txId != other.txId) return false

		return true
	}

	/**
	 * Combines the same five fields as equals with the usual multiplier of 31, so equal messages
	 * hash alike. A null messageType or txId contributes 0.
	 */
	override fun hashCode(): Int {
		var result = id.hashCode()
		result = 31 * result + rawMessage.hashCode()
		result = 31 * result + iat.hashCode()
		result = 31 * result + (messageType?.hashCode() ?: 0)
		result = 31 * result + (txId?.hashCode() ?: 0)
		return result
	}

	/**
	 * Prints rawMessage in full alongside the other constructor fields. It does not read the lazy
	 * properties, so it never decodes the token.
	 */
	override fun toString(): String {
		return "MPCMessage(messageType=$messageType, id='$id', rawMessage='$rawMessage', iat=$iat, txId=$txId)"
	}

	/**
	 * The verify list holds type names as strings, while the other lists hold enum values.
	 */
	companion object {
		//types of messages that should be verified
		val arrayOfMessageTypesToVerify = arrayOf(
			"MPC_START_DERIVED_SETUP",
			"MPC_START_SIGNING",
			"MPC_STOP_SIGNING",
			"MPC_START_ADD_DEVICE",
			"MPC_START_SIGNERS_DISCOVERY",
			"TRANSACTION_FAILURE"
		)

		/**
		 * Groups the signing-related message types. The phase list below names the same three
		 * steps in the same order.
		 */
		val typesOfSigningMessages = arrayOf(
			MessageType.MPC_START_SIGNING,
			MessageType.MPC_STOP_SIGNING,
			MessageType.MPC_START_SIGNERS_DISCOVERY
		)

		val phasesOfSigningMessages = arrayOf(
			Phase.MPC_START_SIGNING,
			Phase.MPC_STOP_SIGNING,
			Phase.MPC_START_SIGNERS_DISCOVERY
		)

		/**
		 * Types whose txId isValid checks against the NCW payload's transaction rather than the
		 * Transaction id.
		 */
		val typesOfNcwServiceMessages: Array<MessageType> = arrayOf(
			MessageType.TRANSACTION_FAILURE
		)
		/**
		 * Built once when the companion is initialized: every MessageType name not listed in
		 * arrayOfMessageTypesToVerify. UNKNOWN, for example, is included.
		 */
		val allowedSkipValidationTypes = MessageType.values()
			.map { it.name }
			.filter { !arrayOfMessageTypesToVerify.contains(it) }
			.toTypedArray()
	}
}
