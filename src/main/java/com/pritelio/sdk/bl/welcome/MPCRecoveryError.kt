/*
 * Closed set of recovery failures, each with a message and a numeric code. Most are singletons;
 * UnexpectedError and FailedDecryptKey take their message when built. equals and hashCode use the
 * class, message and code, and toString prints the class's simple name with both.
 */
package com.pritelio.sdk.bl.welcome

sealed class MPCRecoveryError(open val errorString: String, val errorCode: Int) {

    object MissingDeviceId    : MPCRecoveryError("Missing DeviceId", 301)
    object MissingPlayerKey    : MPCRecoveryError("Missing Enroll Player Key", 302)
    object MissingBackupKey   : MPCRecoveryError("Could not download backup key", 303)
    object KeyInfoStoreDataError  : MPCRecoveryError("couldn't store data for KeyInfo", 304)
    object WrongSizeDecryptKey    : MPCRecoveryError("Wrong size decrypted key", 306)
    object BuildMetaDataError : MPCRecoveryError("Exception in build meta data", 307)
    object EmptyMetaData : MPCRecoveryError("Failed to build meta data", 308)
    /**
     * Always code 309; the message is whatever text the caller passes.
     */
    class  UnexpectedError(error: String) : MPCRecoveryError(error, 309)
    object MissingAuxiliaryKeysError :  MPCRecoveryError("Missing Auxiliary keys", 310)
    object UnknownAlgorithm : MPCRecoveryError("Unknown algorithm", 311)
    object BackupNotAvailableError: MPCRecoveryError("backup not available", 313)
    object MissingEncryptionAlgorithm : MPCRecoveryError("Missing Encryption Algorithm", 314)
    object WrongRecoveryPassphrase : MPCRecoveryError("Wrong Passphrase", 315)
    /**
     * Overrides errorString so callers can replace the default message, while the code stays 305.
     */
    class FailedDecryptKey(override val errorString: String = "Failed to decrypt key") : MPCRecoveryError(errorString, 305)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        /**
         * Two FailedDecryptKey("x") instances are equal, but FailedDecryptKey("x") and
         * UnexpectedError("x") are not, because their classes differ.
         */
        if (javaClass != other?.javaClass) return false

        other as MPCRecoveryError

        /**
         * errorString is open, so for FailedDecryptKey this reads the overriding property.
         */
        if (errorString != other.errorString) return false
        return errorCode == other.errorCode
    }

    override fun hashCode(): Int {
        var result = errorString.hashCode()
        result = 31 * result + errorCode
        return result
    }

    override fun toString(): String {
        // MissingDeviceId, for example, prints MissingDeviceId(errorString='Missing DeviceId',
        // errorCode=301).
        return "${javaClass.simpleName}(errorString='$errorString', errorCode=$errorCode)"
    }
}
