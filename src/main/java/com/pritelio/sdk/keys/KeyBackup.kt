/*
 * Records one key's backup outcome; two records with the same key id count as one in a hash set,
 * whatever their status.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
data class KeyBackup(
    var keyId: String? = null,
    var keyBackupStatus: KeyBackupStatus? = null
) {
    // Identity is the key id only; the status is not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KeyBackup

        if (keyId != other.keyId) return false
        return true
    }

    override fun hashCode(): Int {
        // A null id hashes to zero, matching equals on two null ids.
        return keyId?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "(keyId='$keyId', keyBackupStatus=$keyBackupStatus)"
    }
}
