/*
 * Closed set of transaction-signing states, from PENDING and STARTED through the final outcomes,
 * each tied to its txId and a fixed name string.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.PasswordError

sealed class TxSigningResult(val name:String) {
    class PENDING(val txId:String) : TxSigningResult("PENDING")
    class STARTED(val txId:String) : TxSigningResult("STARTED")
    /**
     * Only SUCCESS carries the resulting signature string.
     */
    class SUCCESS(val txId:String, val signature:String) : TxSigningResult("SUCCESS")
    class FAILURE(val txId:String, val error: MPCMessageError?=null) : TxSigningResult("FAILURE")
    class CANCELLED(val txId:String, val passwordError: PasswordError?=null) : TxSigningResult("CANCELLED")
    class STOPPED(val txId:String) : TxSigningResult("STOPPED")
    class Timeout(val txId:String, val duration:Long) : TxSigningResult("Timeout")

}
