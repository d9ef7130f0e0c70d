/*
 * Bundles verified results with an optional error, and the list defaults to empty.
 */
package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep

@Keep
internal data class VerifiedKeysResult(
  val verifiedKeys: ArrayList<VerifiedDecryptedValueResult> = ArrayList(),
  val error: MPCRecoveryError? = null
)
