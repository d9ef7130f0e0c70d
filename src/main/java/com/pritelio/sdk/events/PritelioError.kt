/*
 * Defines a closed set of error values, one singleton object per failure, each carrying a fixed
 * human-readable message and a numeric code. Callers pick an object and read errorString and
 * errorCode. Because the hierarchy is sealed, a when over PritelioError can cover every case. The
 * codes group by hundreds according to the flow named in each message, and no two objects share a
 * code, so errorCode alone identifies the error.
 */
package com.pritelio.sdk.events

import androidx.annotation.Keep

@Keep
sealed class PritelioError(
    open val errorString: String,
    val errorCode: Int,
    var internalErrorCode: Int? = null,
) {
    /**
     * Codes in the 100s cover device and certificate setup. Declaration order does not follow
     * numeric order; for example, 110 comes before 108.
     */
    @Keep
    object InvalidPhysicalDeviceId: PritelioError(errorString = "Invalid physical device id", errorCode = 110)
    @Keep
    object MaxDevicesPerWalletReached: PritelioError(errorString = "Max devices per wallet reached", errorCode = 111)
    @Keep
    object IncompleteDeviceSetup:
        PritelioError(errorString = "Incomplete device setup", errorCode = 108)

    @Keep
    object InvalidCertificate :
        PritelioError(errorString = "Invalid Certificate, it might be expired or the device clock is out of sync", errorCode = 102)

    @Keep
    object MissingAlgorithms : PritelioError(errorString = "Missing algorithms", errorCode = 106)

    @Keep
    object MissingPrivateKeys : PritelioError(errorString = "Missing private keys", errorCode = 107)

    /**
     * The 200s cover key creation, from the missing start setup message (200) to key confirmation
     * (208).
     */
    @Keep
    object FailedToEnrollPlayer : PritelioError(errorString = "Failed to enroll player", errorCode = 206)

    @Keep
    object FailedToRequestKey : PritelioError(errorString = "Failed to request key", errorCode = 205)

    @Keep
    object MissingKeyOnDevice : PritelioError(errorString = "Failed to generate key, key exists in server but not on the device", errorCode = 202)

    @Keep
    object KeyCreationTimeout : PritelioError(errorString = "Timeout during key creation", errorCode = 203)

    @Keep
    object FailedToSendPublicKey : PritelioError(errorString = "Failed to send public key", errorCode = 204)

    @Keep
    object FailedToCreateKey : PritelioError(errorString = "Failed to create key", errorCode = 207)

    @Keep
    object FailedToConfirmKey : PritelioError(errorString = "Failed to confirm key", errorCode = 208)

    @Keep
    object UnknownAlgorithm : PritelioError(errorString = "Unknown algorithm", errorCode = 201)

    @Keep
    object NoFirstMessageTimeout: PritelioError(errorString = "Timeout during key creation, didn't get start setup message", errorCode = 200)

    /**
     * The 500s cover transaction signing, including a timeout (503), a stop (504) and a failure
     * status (505).
     */
    @Keep
    object UnknownTxId : PritelioError(errorString = "Failed to sign transaction, Unknown TxId", errorCode = 500)

    @Keep
    object NoFirstTxSigningMessage: PritelioError(errorString = "Error during transaction signing creation, didn't get start signing message", errorCode = 501)

    @Keep
    object FailedToSignTransaction: PritelioError(errorString = "Failed to sign transaction", errorCode = 502)

    @Keep
    object TransactionSigningTimeout : PritelioError(errorString = "Timeout during transaction signing", errorCode = 503)

    @Keep
    object TransactionSigningStopped : PritelioError(errorString = "Transaction signing was stopped", errorCode = 504)

    @Keep
    object TransactionStatusFailure : PritelioError(errorString = "Transaction has a failure status. Failed to sign transaction", errorCode = 505)

    /**
     * Code 800 stands alone for rejected add-device setup data.
     */
    @Keep
    object InvalidAddDeviceSetupData : PritelioError(errorString = "Invalid add device setup data", errorCode = 800)

    /**
     * The 900s cover joining a wallet: failure, timeout and stop.
     */
    @Keep
    object FailedToJoinWallet: PritelioError(errorString = "Failed to join wallet", errorCode = 900)

    @Keep
    object JoinWalletTimeout : PritelioError(errorString = "Timeout during join wallet", errorCode = 901)

    @Keep
    object JoinWalletStopped : PritelioError(errorString = "Join wallet was stopped", errorCode = 902)

    /**
     * The 300s cover the end user takeover of keys.
     */
    @Keep
    object FailedToRequestEndUserTakeover: PritelioError(errorString = "Failed to request end user takeover", errorCode = 300)

    @Keep
    object FailedToTakeoverKeys: PritelioError(errorString = "Failed to takeover keys", errorCode = 301)

    @Keep
    object KeyTakeoverTimeout : PritelioError(errorString = "Timeout during key takeover", errorCode = 302)

    /**
     * The 400s cover key derivation and export. The message for 407 reports a recovered public key
     * that differs from the original one.
     */
    @Keep
    object FailedToDeriveAssetKey: PritelioError(errorString = "Failed to derive asset key", errorCode = 403)

    @Keep
    object MissingPublicKeys: PritelioError(errorString = "Missing public keys", errorCode = 401)

    @Keep
    object MissingCloudPrivateKeys : PritelioError(errorString = "Missing cloud private keys", errorCode = 404)

    @Keep
    object MissingPublicKey : PritelioError(errorString = "Missing public key", errorCode = 402)

    @Keep
    object FailedToExportKeys : PritelioError(errorString = "Failed to export keys", errorCode = 400)

    @Keep
    object FailedToExportKey : PritelioError(errorString = "Failed to export key", errorCode = 408)

    @Keep
    object PublicKeysDiscrepancyError : PritelioError(errorString = "Failed to export key, recovered PublicKey is not equal to original PublicKey", errorCode = 407)

    @Keep
    object MissingPrivateKey: PritelioError(errorString = "Missing private key", errorCode = 406)

    @Keep
    object MissingChainCode: PritelioError(errorString = "Missing chain code", errorCode = 405)

    /**
     * The 700s cover backup. Code 706, for an incomplete backup, is declared further down, after
     * the 1000s.
     */
    @Keep
    object MissingKeysBackupError : PritelioError(errorString = "Failed to backup keys, missing keys", errorCode = 703)

    @Keep
    object KeysDiscrepancyBackupError : PritelioError(errorString = "We have a discrepancy between valid key ids between server and client", errorCode = 702)

    @Keep
    object FailedToGetKeyIds : PritelioError(errorString = "Failed to get key ids", errorCode = 700)

    @Keep
    object FailedToBackupKey : PritelioError(errorString = "Failed to backup key", errorCode = 704)

    /**
     * The 600s cover key recovery. The message for 603 points the user to a wrong recovery
     * passphrase.
     */
    @Keep
    object FailedToRecoverKeys : PritelioError(errorString = "Failed to recover keys", errorCode = 601)

    @Keep
    object WrongRecoveryPassphrase : PritelioError(errorString = "Failed to recover keys - validate that the recovery passphrase is correct", errorCode = 603)

    @Keep
    object BackupNotAvailableError : PritelioError(errorString = "backup not available", errorCode = 600)

    @Keep
    object MissingKeyIdsForBackup : PritelioError(errorString = "Missing key ids in server for backup", errorCode = 701)

    @Keep
    object InvalidPassphraseError : PritelioError(errorString = "Invalid passphrase error", errorCode = 705)

    /**
     * The 1000s cover approving a wallet join, plus 1002 when there are no keys to provision.
     */
    @Keep
    object FailedToApproveJoinWallet : PritelioError(errorString = "Failed to approve join wallet", errorCode = 1000)

    @Keep
    object ApproveJoinWalletTimeout : PritelioError(errorString = "Timeout during approve join wallet", errorCode = 1001)

    @Keep
    object NoKeysToProvision : PritelioError(errorString = "No keys to provision", errorCode = 1002)

    @Keep
    object ApproveJoinWalletStopped : PritelioError(errorString = "Approve join wallet was stopped", errorCode = 1003)

    /**
     * This object belongs to the 700s backup group even though it is declared here.
     */
    @Keep
    object IncompleteBackup : PritelioError(errorString = "Missing one or more required algorithms for backup", errorCode = 706)

    /**
     * Builds the string from the runtime class's simple name, the message and the code. For
     * example, UnknownTxId prints UnknownTxId(errorString='Failed to sign transaction, Unknown
     * TxId', errorCode=500). internalErrorCode is left out, so two errors that differ only in that
     * field print the same.
     */
    override fun toString(): String {
        return "${this.javaClass.simpleName}(errorString='$errorString', errorCode=$errorCode)"
    }
}
