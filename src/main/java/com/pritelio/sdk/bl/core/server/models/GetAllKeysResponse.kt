/*
 * Holds one key record decoded from the server's JSON, and tells whether it still matches the
 * all-default record.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class GetAllKeysResponse(
    @SerializedName("keyId")
    val keyId: String = "",

    @SerializedName("publicKey")
    val publicKey: String = "",

    @SerializedName("algorithm")
    val algorithm: String? = null,

    @SerializedName("confirmed")
    val confirmed: Boolean? = false
){
    fun isEmpty() : Boolean{
        // Data-class equality compares all four fields, so a record whose confirmed is null is not
        // empty.
        return this == GetAllKeysResponse()
    }
}
