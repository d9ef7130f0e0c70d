package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Type of a transaction to sign; [allowEmptyAsset] tells whether it may come without an asset.
 */
@Keep
enum class TransactionType(val allowEmptyAsset: Boolean) {
    @SerializedName("TRANSFER")
    Transfer(false)
}
