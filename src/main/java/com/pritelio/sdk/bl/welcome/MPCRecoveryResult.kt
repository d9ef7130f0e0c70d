/*
 * Recovery outcome: a success flag, plus an optional error and optional key descriptors.
 */
package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep
import com.pritelio.sdk.keys.KeyDescriptor
import java.util.ArrayList

@Keep
data class MPCRecoveryResult(
    val success: Boolean,
    val error: MPCRecoveryError? = null,
    val keyDescriptors: ArrayList<KeyDescriptor>? = null
)
