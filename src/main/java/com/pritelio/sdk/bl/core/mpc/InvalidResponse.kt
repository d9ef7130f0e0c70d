package com.pritelio.sdk.bl.core.mpc

/**
 * Singleton invalid-response error that keeps MPCMessageError's default code.
 */
object InvalidResponse : MPCMessageError("Invalid response")
