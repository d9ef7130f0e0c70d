/*
 * Lists named operations as enum constants; @Keep stops code shrinking from removing or renaming
 * them, so constant names stay stable.
 */
package com.pritelio.sdk.bl.event

import androidx.annotation.Keep

@Keep
enum class RunningMethod {

    INITIALIZE,
    GENERATE_MPC_KEYS,
    BACKUP_KEYS,
    RECOVER_KEYS,
    SIGN_TRANSACTION,
    STOP_SIGN_TRANSACTION,
    TAKEOVER,
    EXPORT_FULL_KEYS,
    DERIVE_ASSET_KEY,
    REQUEST_JOIN_EXISTING_WALLET,
    APPROVE_JOIN_WALLET_REQUEST

}
