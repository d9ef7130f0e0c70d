/*
 * Carries the outcome of one signing attempt: signature bytes or null, extra parameters, a
 * cancellation flag and an error code. Signer sets 101 for a missing key and 0 on success.
 */
package com.pritelio.sdk.bl.core.storage.signature

import com.pritelio.client.preferences.base.isNotZeroBytes
import java.util.Arrays

data class SignedResult(
		val signedPayload: ByteArray?,
		val extraParameters: HashMap<String, Any?> = hashMapOf(),
		val cancelled: Boolean = false,
		val errorCode: Int = 0
) {

	/**
	 * True when the payload passes isNotZeroBytes or the extras hold any entry; a result with
	 * neither counts as empty, whatever its error code.
	 */
	fun containsValue(): Boolean {

		return signedPayload.isNotZeroBytes() || extraParameters.isNotEmpty()
	}

	/**
	 * Compares the payload by content through Arrays.equals, so equal bytes in different arrays
	 * match, and a null payload equals only another null payload.
	 */
	override fun equals(other: Any?): Boolean {

		if (this === other) {
			return true
		}
		if (other?.javaClass != SignedResult::class.java) {
			return false
		}

		other as SignedResult
		if (signedPayload != null) {
			if (other.signedPayload == null || !Arrays.equals(signedPayload, other.signedPayload)) {
				return false
			}
		} else if (other.signedPayload != null) {
			return false
		}
		if (extraParameters != other.extraParameters) {
			return false
		}
		if (cancelled != other.cancelled) {
			return false
		}
		if (errorCode != other.errorCode) {
			return false
		}

		return true
	}

	override fun hashCode(): Int {

		// Hashes the payload by content to stay consistent with equals; a null payload contributes
		// 0.
		var result = signedPayload?.let { Arrays.hashCode(it) } ?: 0
		result = 31 * result + extraParameters.hashCode()
		result = 31 * result + cancelled.hashCode()
		result = 31 * result + errorCode
		return result
	}

	override fun toString(): String {

		return "SignedResult(signedPayload=${Arrays.toString(signedPayload)}" +
				", extraParameters=$extraParameters" +
				", cancelled=$cancelled" +
				", errorCode=$errorCode)"
	}

	companion object {
		const val Key_Algorithms = "Key_Algorithms"
	}
}
