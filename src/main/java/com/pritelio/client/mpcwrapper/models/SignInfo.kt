/*
 * Carries one signing request's path, payload and two flags for Gson mapping and Java
 * serialization.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
data class SignInfo(
    @SerializedName("path") val path: ArrayList<Int> = arrayListOf(),
    @SerializedName("payload") val payload: String = "",
    @SerializedName("positiveR") val positiveR: Boolean = false,
    @SerializedName("useKeccak") val useKeccak: Boolean = false,
) : Serializable
