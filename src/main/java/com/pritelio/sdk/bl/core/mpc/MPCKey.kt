/*
 * Holds one MPC key share with its transaction, public key and algorithm. The byte-array fields
 * are marked transient, so Java serialization leaves them out.
 */
package com.pritelio.sdk.bl.core.mpc

import java.io.Serializable

data class MPCKey(
    val transaction: String = "",
    @Transient val privateKeyData: ByteArray = ByteArray(0),
    val publicKey: String? = null,
    val algorithm: Int? = null,
    @Transient val auxiliaryKey: ByteArray? = ByteArray(0),
    @Transient val metaData: ByteArray? = ByteArray(0)
) : Serializable {

    /**
     * Equality compares the private key bytes by content and ignores auxiliaryKey and metaData, so
     * two keys that differ only there count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCKey

        if (transaction != other.transaction) return false
        if (!privateKeyData.contentEquals(other.privateKeyData)) return false
        if (publicKey != other.publicKey) return false
        if (algorithm != other.algorithm) return false

        return true
    }

    override fun hashCode(): Int {
        var result = transaction.hashCode()
        result = 31 * result + privateKeyData.contentHashCode()
        result = 31 * result + (publicKey?.hashCode() ?: 0)
        // A null algorithm adds 0, the same as algorithm 0, but equals still tells the two apart.
        result = 31 * result + (algorithm ?: 0)
        return result
    }

    companion object {
        const val BackupPair = "BackupPair_v3"
    }
}
