package com.pritelio.sdk.bl.core.storage.models

/**
 * The server's signing state of a transaction, read by name from its "status".
 */
enum class SigningStatus {
    SIGNED_BY_CLIENT,
    WAITING_FOR_SIGNING
}
