/*
 * Holds derivation path numbers for Gson under matching field names; change and index default to
 * zero.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DerivationParams(
    @SerializedName("coinType")
    val coinType: Int,

    @SerializedName("account")
    val account: Int,

    @SerializedName("change")
    val change: Int = 0,

    @SerializedName("index")
    val index: Int = 0,
)
