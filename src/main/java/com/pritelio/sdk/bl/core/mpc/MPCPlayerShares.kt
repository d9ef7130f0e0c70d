/*
 * Holds Gson-mapped player shares keyed by string, and counts as valid once at least one share
 * exists.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

data class MPCPlayerShares(
    @SerializedName("playerShares")
    val playerShares: Map<String, String> = HashMap(),
) {
    val isValid: Boolean
        get() = playerShares.isNotEmpty()
}
