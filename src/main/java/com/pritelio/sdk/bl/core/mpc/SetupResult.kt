/*
 * Closed set of key-setup outcomes; every variant carries the keyId it belongs to and a fixed name
 * string matching its class.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.PasswordError

sealed class SetupResult(val name:String, val keyId:String ) {
    /**
     * Only the success variant carries MPCKey values, held in backupPair.
     */
    class SUCCESS(val backupPair:ArrayList<MPCKey>, keyId:String) : SetupResult("SUCCESS",keyId)
    class FAILURE(val message:String?=null, keyId:String, val error:MPCMessageError? = null) : SetupResult("FAILURE",keyId)
    class CANCELLED(val passwordError: PasswordError?=null, keyId:String) : SetupResult("CANCELLED",keyId)
    class Timeout(val duration:Long, keyId:String) : SetupResult("Timeout",keyId)
    class NoFirstMessage(keyId:String) : SetupResult("NoFirstMessage",keyId)
}
