/*
 * Adds parsed transaction metadata to the SignableItem contract.
 */
package com.pritelio.sdk.bl.core.storage.models

interface TransactionItem : SignableItem {

    val metadata: TxMetaData

}
