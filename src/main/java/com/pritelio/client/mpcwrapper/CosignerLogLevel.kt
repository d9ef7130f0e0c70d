package com.pritelio.client.mpcwrapper

/**
 * Log levels of the native MPC library, in its numbering (TRACE = 0 … FATAL = 5).
 */
enum class CosignerLogLevel {
    TRACE,
    DEBUG,
    INFO,
    WRAN,
    ERROR,
    FATAL;

    companion object {
        /** The level for a native level number; INFO when the number is unknown. */
        @JvmStatic
        fun logLevel(level: Int): CosignerLogLevel = entries.getOrNull(level) ?: INFO
    }
}
