/*
 * Holds one MtA response parsed from JSON by Gson and exposes it only through ints, strings and
 * byte arrays. A caller reads a count such as gammaProofKeyCount and walks indices from zero up to
 * that count to fetch keys. It then passes each key to the matching serialized method, which
 * Base64-decodes the stored text.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Base64
import java.util.HashMap

@Keep
data class CMPMTAResponse(
    @SerializedName("GAMMA")
    val GAMMA: String = "",
    @SerializedName("gamma_proofs")
    val gamma_proofs: HashMap<String, String> = hashMapOf(),
    @SerializedName("k_gamma")
    val k_gamma: HashMap<String, CMPK> = hashMapOf(),
    @SerializedName("k_x")
    val k_x: HashMap<String, CMPK> = hashMapOf()
) {
    /**
     * Each call builds a new list from the map's keys, so the order follows HashMap iteration and
     * holds only while the map is unchanged. An index at or past the count throws
     * IndexOutOfBoundsException.
     */
    fun gammaProofKey(index: Int) = gamma_proofs.keys.toList()[index]

    fun gammaProofKeyCount() = gamma_proofs.keys.size

    fun kGammaKey(index: Int) = k_gamma.keys.toList()[index]

    fun kGammaKeyCount() = k_gamma.keys.size

    fun kXKey(index: Int) = k_x.keys.toList()[index]

    fun kXKeyCount() = k_x.keys.size

    /**
     * Malformed Base64 makes the decoder throw IllegalArgumentException.
     */
    fun serializedGAMMA(): ByteArray =
        Base64.getDecoder().decode(GAMMA)

    fun serializedGammaProof(key: String): ByteArray =
        Base64.getDecoder().decode(gamma_proofs[key])

    fun serializedKGammaCommitment(key: String): ByteArray? =
        Base64.getDecoder().decode(k_gamma[key]?.commitment)

    fun serializedKGammaMessage(key: String): ByteArray? =
        Base64.getDecoder().decode(k_gamma[key]?.message)

    fun serializedKGammaProof(key: String): ByteArray? =
        Base64.getDecoder().decode(k_gamma[key]?.proof)

    fun serializedKXCommitment(key: String): ByteArray? =
        Base64.getDecoder().decode(k_x[key]?.commitment)

    fun serializedKXMessage(key: String): ByteArray? =
        Base64.getDecoder().decode(k_x[key]?.message)

    fun serializedKXProof(key: String): ByteArray? =
        Base64.getDecoder().decode(k_x[key]?.proof)

}
