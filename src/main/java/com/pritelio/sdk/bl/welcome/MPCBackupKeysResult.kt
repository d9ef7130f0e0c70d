/*
 * Outcome of gathering MPC backup keys: one of three singleton failures with fixed messages and
 * codes 602, 605 and 606, or a result holding a device id and the keys.
 */
package com.pritelio.sdk.bl.welcome

import com.pritelio.sdk.bl.core.server.models.BackupKeyBody

sealed class MPCBackupKeysResult(open val errorString: String, val errorCode: Int) {
    object MissingMPCSecret : MPCBackupKeysResult("Missing Secret", 602)
    object NoKeysToSend : MPCBackupKeysResult("No Keys to send", 605)
    object BackUpKeyResultNotAvailable : MPCBackupKeysResult("No available backup keys", 606)
    // Result carrying the backup keys; has no error
    class BackUpKeyResult(val deviceId: String, val backUpKeys: BackupKeyBody) : MPCBackupKeysResult("", -1)
}
