/*
 * Error for a failed transaction status, tagged with its internal error code.
 */
package com.pritelio.sdk.bl.core.mpc

class TransactionStatusFailure : MPCMessageError("Transaction Status Failure",InternalErrorCodes.TRANSACTION_STATUS_FAILURE)
