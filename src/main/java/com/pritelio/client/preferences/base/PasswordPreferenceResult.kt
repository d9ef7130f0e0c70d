package com.pritelio.client.preferences.base

import androidx.annotation.Keep

@Keep
class PasswordPreferenceResult<T>(
    override val result: T? = null,
    val error: PasswordError? = null
) : PreferenceResult<T>(errorCode = error?.code ?: 0, errorString = error?.errorString ?: "") {

    /**
     * Code 0, the no-error code above, gives no error; any other raw code passes through
     * PasswordError.from, so codes it does not list become PasswordErrorUnknown.
     */
    constructor(pr: PreferenceResult<T>) : this(
        pr.result,
        if (pr.errorCode == 0) null else PasswordError.from(pr.errorCode)
    )
}
