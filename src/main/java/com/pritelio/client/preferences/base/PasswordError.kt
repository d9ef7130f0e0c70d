/*
 * Maps numeric password error codes to a fixed set of singleton error objects, each carrying a
 * code and a message that toString joins as "code - message". The companion's from turns a raw
 * integer back into one of these objects and logs both the input and the result.
 */
package com.pritelio.client.preferences.base

import com.pritelio.logger.Logger

sealed class PasswordError(val code: Int, val errorString: String) {
    override fun toString(): String {
        return "${code} - ${errorString}"
    }

    object CantRetrievePasswordEncryptedPart: PasswordError(1000, "Cant retrieve password encrypted part")
    object MissingKeyId: PasswordError(1001,"Missing KeyId")
    object WrongPassword: PasswordError(1002,"Wrong Password")
    object UserCancelled: PasswordError(1003,"User Cancelled")
    object PasswordTimeOut: PasswordError(1004,"Waited too long to receive password, timeout")
    object PasswordErrorUnknown: PasswordError(1005, "Unknown Password Error")
    object CantDeserializeContent: PasswordError(1006,"Cant deserialize encrypted part")
    object MissingKeyStorageImplementation: PasswordError(1007, "Missing key storage implementation")
    object MissingKeyIds: PasswordError(1008, "Missing key ids")
    object MissingKey: PasswordError(1009, "Missing key")
    object NoError: PasswordError(-1, "No Error")

    companion object {
        fun from(errorCode: Int): PasswordError {
            Logger.i("got error code:${errorCode}")
            // Listed codes resolve to their own object, and from(7) gives UserCancelled. Codes
            // 1005 through 1009 and any other unlisted code fall to PasswordErrorUnknown.
            val ret =  when (errorCode) {
                CantRetrievePasswordEncryptedPart.code -> CantRetrievePasswordEncryptedPart
                MissingKeyId.code -> MissingKeyId
                WrongPassword.code -> WrongPassword
                UserCancelled.code -> UserCancelled
                // These four raw codes are also treated as a user cancellation.
                10,7,5,3 -> UserCancelled
                PasswordTimeOut.code -> PasswordTimeOut
                NoError.code -> NoError
                else -> PasswordErrorUnknown
            }
            Logger.i("resulted in:${ret}")
            return ret
        }
    }

}
