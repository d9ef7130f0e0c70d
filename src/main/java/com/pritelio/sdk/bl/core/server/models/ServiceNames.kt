/*
 * Public model that holds the non-null list of strings under the names key.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ServiceNames(
    @SerializedName(value = "names")
    val names: List<String>,
)
