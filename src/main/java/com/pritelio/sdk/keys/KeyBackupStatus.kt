/*
 * Outcome of backing up a key: success or error.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
enum class KeyBackupStatus {
    SUCCESS,
    ERROR
}
