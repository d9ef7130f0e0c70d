/*
 * Holds an approval outcome as three flags plus an optional error and logs each instance when it
 * is built.
 */
package com.pritelio.sdk.bl.main.base

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError

data class ApprovableItemCallback(val approved: Boolean = false, val cancelled: Boolean = false, val pending: Boolean = false, val error: PritelioError? = null) {
    init {
        Logger.i("Callback: approved:$approved, cancelled:$cancelled, pending:$pending, error:$error")
    }

    /**
     * Casting null to PritelioError? selects the primary constructor rather than the PasswordError
     * overload.
     */
    constructor(pending: Boolean) : this(false, false, pending, null as PritelioError?)
    /**
     * A null password error still maps to FailedToSignTransaction, so error is set even when
     * approved is true.
     */
    constructor(approved: Boolean, cancelled: Boolean, pending: Boolean, error: PasswordError? = null) : this(approved, cancelled, pending, toPritelioError(error))
}
