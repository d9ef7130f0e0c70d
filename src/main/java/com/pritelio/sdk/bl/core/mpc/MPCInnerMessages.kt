/*
 * Holds one MPC message as a JSON payload string with a signature and two version numbers, and
 * exposes the payload as typed models. Every typed property parses the same payload with the one
 * shared Gson instance and caches its result on first access. If parsing throws, the property logs
 * and returns null. Nothing records which type the payload actually holds, so callers read the
 * property that matches the protocol step they expect.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * The JSON keys come from SerializedName, so the signature travels under "sig". Missing versions
 * default to MPC_MIN_VERSION for the message and MPC_PROTOCOL_VERSION for the cosigner.
 */
data class MPCInnerMessages(
	@SerializedName("payload") val payload: String = "",
	@SerializedName("sig") val signature: String = "",
	@SerializedName("version") val version: Long = MPC_MIN_VERSION,
	@SerializedName("cosignerVersion") val cosignerVersion: Long = MPC_PROTOCOL_VERSION
) {
	/**
	 * Gson skips transient fields, so this parser is never written into or read from the message
	 * JSON. Because it is declared in the body, the data class equals and copy also leave it out.
	 */
	@Transient
	val gson: Gson = Gson()

	/**
	 * Lazy runs the parse once per instance, thread-safe by default, and caches the result, null
	 * included. Gson returns null for an empty payload without throwing, so the default message
	 * gives null here with no log line. Gson also ignores JSON fields the model does not declare,
	 * so a payload of another type may still parse into a non-null object whose unmatched fields
	 * keep their defaults.
	 */
	val cmpCommitments: CMPCommitments? by lazy {
		try {
			gson.fromJson<CMPCommitments>(payload, object : TypeToken<CMPCommitments>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${CMPCommitments::class.java}, but it wasnt it")
			null
		}
	}

	val cmpDecommitments: CMPDecommitments? by lazy {
		try {
			gson.fromJson<CMPDecommitments>(payload, object : TypeToken<CMPDecommitments>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${CMPDecommitments::class.java}, but it wasnt it")
			null
		}
	}

	val cmpProofs: CMPProofs? by lazy {
		try {
			gson.fromJson<CMPProofs>(payload, object : TypeToken<CMPProofs>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${CMPProofs::class.java}, but it wasnt it")
			null
		}
	}

	val cmpShares: CMPShares? by lazy {
		try {
			gson.fromJson<CMPShares>(payload, object : TypeToken<CMPShares>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${CMPShares::class.java}, but it wasnt it")
			null
		}
	}

	/**
	 * This follows the same parse-or-null rule as the properties above, but is named without the
	 * cmp prefix.
	 */
	val largeFactorsProofs: CMPLargeFactorsProofs? by lazy {
		try {
			gson.fromJson<CMPLargeFactorsProofs>(payload, object : TypeToken<CMPLargeFactorsProofs>() {}.type)

		} catch (e: Exception) {
			Logger.i("tried to get ${CMPLargeFactorsProofs::class.java}, but it wasnt it")
			null
		}
	}

	val cmpMtaRequests: CMPMTARequests? by lazy {
		try {
			gson.fromJson<CMPMTARequests>(payload, object : TypeToken<CMPMTARequests>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${CMPMTARequests::class.java}, but it wasnt it")
			null
		}
	}

	val cmpMTAResponses: CMPMTAResponses? by lazy {
		try {
			gson.fromJson<CMPMTAResponses>(payload, object : TypeToken<CMPMTAResponses>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${CMPMTAResponses::class.java}, but it wasnt it")
			null
		}
	}

	val cmpDeltas: CMPDeltas? by lazy {
		try {
			gson.fromJson<CMPDeltas>(payload, object : TypeToken<CMPDeltas>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${CMPDeltas::class.java}, but it wasnt it")
			null
		}
	}

	/**
	 * The payload is read as a CMPGetSignature model even though the property name is plural.
	 */
	val cmpSignatures: CMPGetSignature? by lazy {
		try {
			gson.fromJson<CMPGetSignature>(payload, object : TypeToken<CMPGetSignature>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${CMPGetSignature::class.java}, but it wasnt it")
			null
		}
	}

	/**
	 * The EdDSA views start here and follow the same lazy, log-and-null pattern as the CMP views.
	 */
	val eddsaCommitments: MPCEDDSACommitment? by lazy {
		try {
			gson.fromJson<MPCEDDSACommitment>(payload, object : TypeToken<MPCEDDSACommitment>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${MPCEDDSACommitment::class.java}, but it wasnt it")
			null
		}
	}

	val mpcEDDSADecommitments: MPCEDDSADecommitments? by lazy {
		try {
			gson.fromJson<MPCEDDSADecommitments>(
					payload, object : TypeToken<MPCEDDSADecommitments>() {}.type
			)
		} catch (e: Exception) {
			Logger.i("tried to get ${MPCEDDSADecommitments::class.java}, but it wasnt it")
			null
		}
	}

	val mpcEDDSASi: MPCEDDSASi? by lazy {
		try {
			gson.fromJson<MPCEDDSASi>(payload, object : TypeToken<MPCEDDSASi>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${MPCEDDSASi::class.java}, but it wasnt it")
			null
		}
	}

	/**
	 * MPCPlayerShares is not imported, so it resolves from this package.
	 */
	val playerShares: MPCPlayerShares? by lazy {
		try {
			gson.fromJson<MPCPlayerShares>(payload, object : TypeToken<MPCPlayerShares>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${MPCPlayerShares::class.java}, but it wasnt it")
			null
		}
	}

	/**
	 * MPCChainCode also comes from this package. Like every view, a second access returns the
	 * cached value without parsing again.
	 */
	val chaincode: MPCChainCode? by lazy {
		try {
			gson.fromJson<MPCChainCode>(payload, object : TypeToken<MPCChainCode>() {}.type)
		} catch (e: Exception) {
			Logger.i("tried to get ${MPCChainCode::class.java}, but it wasnt it")
			null
		}
	}
}
