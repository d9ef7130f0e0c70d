/*
 * A serializable MTA request whose A, B, Z, commitment, message and named proofs are stored as
 * Base64 text. Each serialized accessor decodes one field on every call.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Base64

@Keep
data class CMPMTARequest(@SerializedName("A") val A: String = "",
                         @SerializedName("B") val B: String = "",
                         @SerializedName("Z") val Z: String = "",
                         @SerializedName("commitment") val commitment: String = "",
                         @SerializedName("message") val message: String = "",
                         @SerializedName("proofs") val proofs: HashMap<String, String> = HashMap()) : Serializable {

    fun serializedA() = Base64.getDecoder().decode(this.A)!!

    fun serializedB() = Base64.getDecoder().decode(this.B)!!

    fun serializedZ() = Base64.getDecoder().decode(this.Z)!!

    fun serializedCommitment() = Base64.getDecoder().decode(this.commitment)!!

    fun serializedMessage() = Base64.getDecoder().decode(this.message)!!

    /**
     * A key missing from proofs does not give null. The decoder receives null and throws
     * NullPointerException.
     */
    fun serializedProof(key: String) = Base64.getDecoder().decode(this.proofs[key])!!
}
