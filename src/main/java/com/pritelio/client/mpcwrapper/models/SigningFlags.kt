/*
 * Enumerates two signing options; Keep stops shrinking from removing or renaming the constants.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

@Keep
enum class SigningFlags {
    POSITIVE_R,
    USE_KECCAK,
}
