/*
 * Single-field Gson body carrying a transaction id under the JSON key txId.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class MPCMessageRequestBody(@SerializedName("txId") val txId: String)
