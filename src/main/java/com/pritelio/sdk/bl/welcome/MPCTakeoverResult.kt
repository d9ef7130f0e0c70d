/*
 * Result of an MPC takeover: a success flag, an optional error and the full keys.
 */
package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.FullKey

@Keep
data class MPCTakeoverResult(
    val success: Boolean,
    var error: PritelioError? = null,
    val fullKeysSet: Set<FullKey> = HashSet(),
)
