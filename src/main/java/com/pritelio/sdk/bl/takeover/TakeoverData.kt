/*
 * Gson-mapped takeover payload: a chain code plus cloud key share sets.
 */
package com.pritelio.sdk.bl.takeover

import com.google.gson.annotations.SerializedName

data class TakeoverData (
    @SerializedName("chainCode")
    var chainCode : String,

    @SerializedName("cloudKeyShares")
    val cloudKeyShares: Map<String, Set<String>>
)
