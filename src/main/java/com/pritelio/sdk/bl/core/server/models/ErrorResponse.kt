/*
 * Gson model for a server error code and message, with helpers that each test for one particular
 * code.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null
) {
    /**
     * Each helper returns false when code is null; otherwise it compares code against one fixed
     * value.
     */
    fun isIncompleteDeviceSetup(): Boolean = code != null && code == 1001
    fun isIncompleteBackup(): Boolean = code != null && code == 1002
    fun isInvalidPhysicalDeviceId(): Boolean = code != null && code == 1004
    fun isMaxDevicesPerWalletReached(): Boolean = code != null && code == 1006
}
