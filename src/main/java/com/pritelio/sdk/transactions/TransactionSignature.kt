/*
 * Mutable record pairing a transaction id with its signing status. equals and hashCode use exactly
 * these two fields.
 */
package com.pritelio.sdk.transactions

import androidx.annotation.Keep

@Keep
data class TransactionSignature(
        var txId: String,
        var transactionSignatureStatus: TransactionSignatureStatus) {
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other?.javaClass != TransactionSignature::class.java)
            return false

        other as TransactionSignature

        if (txId != other.txId)
            return false

        // Status is compared by reference, which for enum constants gives the same result as
        // equals.
        if (transactionSignatureStatus !== other.transactionSignatureStatus)
            return false

        return true
    }

    override fun hashCode(): Int {
        // Multiplies the txId hash by 31 and adds the status hash, covering the same fields equals
        // compares.
        return txId.hashCode() * 31 + transactionSignatureStatus.hashCode()
    }

    override fun toString(): String {
        return "TransactionSigningStatus(keyId='$txId', transactionSignatureStatus=$transactionSignatureStatus)"
    }
}
