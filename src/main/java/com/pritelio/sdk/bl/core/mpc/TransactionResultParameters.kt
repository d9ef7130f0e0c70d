/*
 * Immutable bundle of flags describing how a transaction ended; every flag defaults to false and
 * each optional detail to null, so callers set only what applies.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.PasswordError

data class TransactionResultParameters(
    val isTimeout:Boolean = false,
    val isCancelled:Boolean = false,
    val passwordError:PasswordError? =null,
    val isDeviceIncomplete:Boolean = false,
    val isSigningStopped:Boolean = false,
    val error: MPCMessageError? = null
)
