/*
 * Both the handler and the threshold level can be swapped at any time from any thread, and each
 * logging call reads them afresh. The level starts at INFO. The overloads that take the throwable
 * first only reorder their arguments.
 */
package com.pritelio.logger

import androidx.annotation.Keep

/**
 * Low-level logger shared by the client libraries, the plugin and the native library. It keeps a
 * [Level] and a [LogHandler] and forwards each call to the handler when the level allows it.
 * Until [setLogHandler] is called nothing is output.
 */
@Keep
object Logger {
    @Keep
    enum class Level(val priority: Int) {
        ERROR(6),
        WARN(5),
        INFO(4),
        DEBUG(3),
        VERBOSE(2),
        /**
         * NONE works only as a threshold for setLogLevel: no logging method logs at it, and no
         * other level's priority reaches Int.MAX_VALUE, so it silences everything.
         */
        NONE(Int.MAX_VALUE)
    }

    @Keep
    interface LogHandler {
        fun d(message: String, error: Throwable?)

        fun e(message: String, error: Throwable?)

        fun i(message: String, error: Throwable?)

        fun v(message: String, error: Throwable?)

        fun w(message: String, error: Throwable?)
    }

    /**
     * This is the default handler, and every method in it is empty.
     */
    private object NoOpLogHandler : LogHandler {
        override fun d(message: String, error: Throwable?) {}
        override fun e(message: String, error: Throwable?) {}
        override fun i(message: String, error: Throwable?) {}
        override fun v(message: String, error: Throwable?) {}
        override fun w(message: String, error: Throwable?) {}
    }

    /**
     * The handler and level fields are volatile, so a value set on one thread is seen by logging
     * calls on other threads.
     */
    @Volatile
    private var logHandler: LogHandler = NoOpLogHandler

    @Volatile
    private var level: Level = Level.INFO

    /**
     * A message passes when its level's priority is at least the current level's. With INFO, ERROR
     * (6), WARN (5) and INFO (4) pass, while DEBUG (3) and VERBOSE (2) are dropped.
     */
    private fun allows(l: Level) = l.priority >= level.priority

    @JvmStatic
    fun setLogHandler(handler: LogHandler) {
        logHandler = handler
    }

    @JvmStatic
    fun setLogLevel(level: Level) {
        this.level = level
    }

    @JvmStatic
    @JvmOverloads
    fun d(message: String, error: Throwable? = null) {
        if (allows(Level.DEBUG)) logHandler.d(message, error)
    }

    @JvmStatic
    @JvmOverloads
    fun e(message: String, error: Throwable? = null) {
        if (allows(Level.ERROR)) logHandler.e(message, error)
    }

    @JvmStatic
    fun e(error: Throwable?, message: String) = e(message, error)

    @JvmStatic
    @JvmOverloads
    fun i(message: String, error: Throwable? = null) {
        if (allows(Level.INFO)) logHandler.i(message, error)
    }

    @JvmStatic
    @JvmOverloads
    fun v(message: String, error: Throwable? = null) {
        if (allows(Level.VERBOSE)) logHandler.v(message, error)
    }

    @JvmStatic
    @JvmOverloads
    fun w(message: String, error: Throwable? = null) {
        if (allows(Level.WARN)) logHandler.w(message, error)
    }

    @JvmStatic
    fun w(error: Throwable?, message: String) = w(message, error)
}
