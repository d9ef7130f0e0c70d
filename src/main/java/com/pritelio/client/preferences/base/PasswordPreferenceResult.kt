package com.pritelio.client.preferences.base

import androidx.annotation.Keep

@Keep
class PasswordPreferenceResult<T>(
    override val result: T? = null,
    val error: PasswordError? = null
) : PreferenceResult<T>(errorCode = error?.code ?: 0, errorString = error?.errorString ?: "") {

    /**
     * The raw code passes through PasswordError.from, so codes it does not list become
     * PasswordErrorUnknown.
     */
    constructor(pr: PreferenceResult<T>) : this(
        pr.result,
        PasswordError.from(pr.errorCode)
    )
}
