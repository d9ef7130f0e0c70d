package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

/**
 * Gson model carrying an optional chaincode string that defaults to null.
 */
data class MPCChainCode(
    @SerializedName("chaincode")
    val chaincode: String? = null,
)
