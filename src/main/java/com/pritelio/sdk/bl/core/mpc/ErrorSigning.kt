/*
 * Singleton MPCMessageError constructed with the text Error Signing.
 */
package com.pritelio.sdk.bl.core.mpc

object ErrorSigning : MPCMessageError("Error Signing")
