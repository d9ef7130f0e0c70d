/*
 * Approvable item that carries a key id; discovery key ids default to empty.
 */
package com.pritelio.sdk.bl.core.storage.models

interface SignableItem : ApprovableItem {
    val keyId: String
    val discoveryKeyIds: List<String>
        get() = emptyList()
}
