/*
 * Holds the service values Gson reads from short JSON keys, and lets callers look one up by its
 * longer service name.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

/**
 * Represents the response for the certificates request.
 */
@Suppress("unused")
data class CertificatesResponse(
    @SerializedName("zs")
    val zeeService: String? = null,
    @SerializedName("ss")
    val signingService: String? = null,
    @SerializedName("ps")
    val policyService: String? = null,
    @SerializedName("nckms")
    val nckmsService: String? = null,
    @SerializedName("ncw")
    val ncwService: String? = null
) {
    /**
     * Matches the name exactly and case-sensitively, so "PolicyService" returns the value read
     * from "ps". Any other spelling, an unlisted name, or a key missing from the JSON all return
     * null.
     */
    fun getKey(name: String): String? {
        return when (name) {
            "NCKMSService" -> nckmsService
            "PolicyService" -> policyService
            "SigningService" -> signingService
            "ZeeService" -> zeeService
            "NCWService" -> ncwService
            else -> null
        }
    }
}
