/*
 * Gson-mapped record of commitment, message and proof strings, each an empty string by default.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPK(@SerializedName("commitment") val commitment: String = "",
                @SerializedName("message") val message: String = "",
                @SerializedName("proof") val proof: String = "")
