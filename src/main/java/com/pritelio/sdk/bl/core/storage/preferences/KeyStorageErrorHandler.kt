package com.pritelio.sdk.bl.core.storage.preferences

import com.pritelio.client.preferences.base.PasswordError

object KeyStorageErrorHandler {
    /**
     * The codes are PasswordError codes, so PasswordError.from turns NO_ERROR into NoError.
     */
    enum class KeyStorageError(val errorCode: Int) {
        NO_ERROR(PasswordError.NoError.code),
        FAILED_TO_STORE(PasswordError.PasswordErrorUnknown.code)
    }
}
