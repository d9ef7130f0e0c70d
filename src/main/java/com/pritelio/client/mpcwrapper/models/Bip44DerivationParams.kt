/*
 * Holds the BIP44 path levels (coin type, account, change and index) as ints for Gson, with change
 * and index defaulting to 0.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Bip44DerivationParams(
    @SerializedName("coinType")
    val coinType: Int,
    @SerializedName("account")
    val account: Int,
    @SerializedName("change")
    val change: Int = 0,
    @SerializedName("index")
    val index: Int = 0
)
