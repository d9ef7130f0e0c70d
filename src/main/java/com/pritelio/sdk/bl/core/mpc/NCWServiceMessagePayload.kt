/*
 * Gson model holding one transaction string that defaults to empty.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

data class NCWServiceMessagePayload(
    @SerializedName("transaction")
    val transaction: String = "",
)
