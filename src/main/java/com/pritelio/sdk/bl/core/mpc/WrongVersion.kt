/*
 * Single shared error instance for an unexpected version; only a message is given.
 */
package com.pritelio.sdk.bl.core.mpc

object WrongVersion : MPCMessageError("Unexpected version")
