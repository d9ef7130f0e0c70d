/*
 * Holds the outcome of a validation check as a pass or fail flag plus an optional message.
 */
package com.pritelio.sdk.bl.core.storage.models

import androidx.annotation.Keep

@Keep
data class ValidationResult(
    val isValid: Boolean,
    val message: String? = null,
) {
    companion object {
        fun valid() = ValidationResult(true)
        /**
         * A failing result always carries a message, while a passing result leaves it null.
         */
        fun invalid(message: String) = ValidationResult(false, message)
    }
}
