/*
 * Listener for key-setup progress; every method defaults to a no-op, so implementers override only
 * what they need.
 */
package com.pritelio.sdk.bl.core.mpc

interface SetupCallback {
    fun onSetupStarted(keyId: String?, algorithmIndex: Int?) {}
    fun onSetupComplete(result: SetupResult) {}
    fun onSetupPending(keyId: String) {}
}
