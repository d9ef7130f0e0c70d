/*
 * Gson-mapped metadata holding a single immediate flag that defaults to false.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

data class MetaData(
    @SerializedName("immediate")
    val immediate: Boolean = false,
)
