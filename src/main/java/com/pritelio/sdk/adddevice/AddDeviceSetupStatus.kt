/*
 * Stages of adding a device, from waiting for a provisioner to stopped or completed.
 */
package com.pritelio.sdk.adddevice

import androidx.annotation.Keep

@Keep
enum class AddDeviceSetupStatus {
    PENDING_PROVISIONER,
    PROVISIONER_FOUND,
    MPC_SETUP_REQUESTED,
    STOPPED,
    COMPLETED
}
