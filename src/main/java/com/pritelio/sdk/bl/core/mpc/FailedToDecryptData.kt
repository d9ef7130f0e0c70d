/*
 * Decryption failure error that appends extraData to its message and keeps the base class's
 * default code.
 */
package com.pritelio.sdk.bl.core.mpc

class FailedToDecryptData(extraData: String = "") : MPCMessageError("Failed to decrypt data: $extraData")
