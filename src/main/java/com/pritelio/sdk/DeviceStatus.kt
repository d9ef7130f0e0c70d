/*
 * Three initialization states of a device, including a failed attempt.
 */
package com.pritelio.sdk

import androidx.annotation.Keep

@Keep
enum class DeviceStatus {
    NOT_INITIALIZED,
    INITIALIZED,
    FAILED_TO_INITIALIZE
}
