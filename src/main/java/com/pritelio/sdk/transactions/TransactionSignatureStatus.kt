/*
 * Kept enum of the states a transaction signature can report.
 */
package com.pritelio.sdk.transactions

import androidx.annotation.Keep

@Keep
enum class TransactionSignatureStatus
{
    PENDING,
    STARTED,
    COMPLETED,
    TIMEOUT,
    ERROR,
    STOPPED
}
