package com.pritelio.sdk.logger

import androidx.annotation.Keep

/**
 * Log level of the SDK. [value] follows android.util.Log priorities: a lower value means more
 * output, and [NONE] is above every other level so that nothing is logged.
 */
@Keep
enum class Level(val value: Int) {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    NONE(Int.MAX_VALUE)
}
