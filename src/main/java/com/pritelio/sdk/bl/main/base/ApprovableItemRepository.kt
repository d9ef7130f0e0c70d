/*
 * Declares the PIN-based transaction approval contract and maps password errors to SDK errors.
 */
package com.pritelio.sdk.bl.main.base

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.events.PritelioError

internal interface ApprovableItemRepository {

    fun approveTransaction(pinCode: CharArray, callback: (ApprovableItemCallback) -> Unit)
    fun stopSignTransaction()
}

/**
 * MissingKeyIds becomes MissingPrivateKeys, and every other value, null included, becomes
 * FailedToSignTransaction.
 */
fun toPritelioError(error: PasswordError?): PritelioError {
    return when (error) {
        PasswordError.MissingKeyIds -> PritelioError.MissingPrivateKeys
        else -> PritelioError.FailedToSignTransaction
    }
}
