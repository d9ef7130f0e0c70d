/*
 * Callback with one method; as a fun interface, a lambda can implement it.
 */
package com.pritelio.sdk.bl.flow

internal fun interface OnCompleteListener {
    fun onComplete()
}
