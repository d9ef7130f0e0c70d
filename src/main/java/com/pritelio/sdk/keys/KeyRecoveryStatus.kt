/*
 * Recovery states for a key: downloaded, success or error.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
enum class KeyRecoveryStatus {
    DOWNLOADED,
    SUCCESS,
    ERROR
}
