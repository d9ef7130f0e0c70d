package com.pritelio.sdk.bl.logger

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.event.Reporter
import com.pritelio.sdk.bl.logger.filelogger.CommaFormatter
import com.pritelio.sdk.bl.logger.filelogger.FileLoggerTree
import com.pritelio.sdk.bl.logger.filelogger.MaskSensitiveData
import com.pritelio.sdk.bl.logger.filelogger.TagPrefixFilter
import com.pritelio.sdk.logger.Level
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

@Keep
class Logger {
    companion object {
        private const val TAG = "Pritelio"
        private var fileLoggerTree: FileLoggerTree? = null

        private var logToConsole: Boolean = false

        private var level: Level = Level.INFO

        private var logHandler: LogHandler = DefaultLogHandler()

        // Matches trailing anonymous-class suffixes such as "$1" or "$1$2".
        private val ANONYMOUS_CLASS = Pattern.compile("(\\\$\\d+)+$")


        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun d(message: String, error: Throwable? = null) {
            // no-op
        }

        /**
         * [message] will be used as message
         * [error] will be used if not null, if not it's ignored
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun e(message: String, error: Throwable? = null) {
            logHandler.error(callerTag(), message, error)
        }

        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun v(message: String, error: Throwable? = null) {
            // no-op
        }

        /**
         * [message] will be used as message
         * [error] will be used if not null, if not it's ignored
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun w(message: String, error: Throwable? = null) {
            logHandler.warning(callerTag(), message, error)
        }


        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun d(message: () -> String, error: Throwable? = null) {
            // no-op
        }

        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun d(error: Throwable? = null, message: () -> String) {
            // no-op
        }

        /**
         * [message] will be used as message
         * [error] will be used if not null, if not it's ignored
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun e(error: Throwable? = null, message: String) {
            logHandler.error(callerTag(), message, error)
        }

        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun v(message: () -> String, error: Throwable? = null) {
            // no-op
        }

        /**
         * [message] will be used as message
         * [error] will be used if not null, if not it's ignored
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun w(error: Throwable? = null, message: String) {
            logHandler.warning(callerTag(), message, error)
        }

        /**
         * Returns "Pritelio:" plus the simple name of the first stack frame outside this Logger
         * and com.pritelio.logger.Logger. Because the check uses startsWith, nested classes such
         * as Logger$Companion and Logger$DefaultLogHandler are skipped too. If every frame belongs
         * to those classes, first throws NoSuchElementException.
         */
        fun callerTag(): String {
            val stackTrace = Throwable().stackTrace

            return "$TAG:" + stackTrace.first {
                !it.className.startsWith(Logger::class.java.name)
                        && !it.className.startsWith(com.pritelio.logger.Logger::class.java.name)
            }.let { simpleClassName(it) }
        }

        /**
         * Drops the package and any trailing anonymous suffixes. For example, "com.app.Foo$1$2"
         * becomes "Foo". A named inner class such as "Foo$Bar" stays "Foo$Bar", because the
         * pattern only strips "$" followed by digits.
         */
        fun simpleClassName(element: StackTraceElement): String {
            var tag = element.className.substringAfterLast('.')
            val m = ANONYMOUS_CLASS.matcher(tag)
            if (m.find()) {
                tag = m.replaceAll("")
            }
            return tag
        }

        /**
         * Kotlin checks that this when covers every case, so adding a Level entry breaks the build
         * until a mapping is added here.
         */
        fun toLoggerLevel(level: Level): com.pritelio.logger.Logger.Level {
            return when (level) {
                Level.ERROR -> com.pritelio.logger.Logger.Level.ERROR
                Level.WARN -> com.pritelio.logger.Logger.Level.WARN
                Level.INFO -> com.pritelio.logger.Logger.Level.INFO
                Level.DEBUG -> com.pritelio.logger.Logger.Level.DEBUG
                Level.VERBOSE -> com.pritelio.logger.Logger.Level.VERBOSE
                Level.NONE -> com.pritelio.logger.Logger.Level.NONE
            }
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun getFilesDir(context: Context): File {
            val file = File(context.filesDir, "pritelio")
            // The result of mkdirs is not checked. If the directory cannot be created, the File is
            // still returned.
            if (!file.exists()) {
                file.mkdirs()
            }

            return file
        }

        /**
         * [message] will be used as message
         * [error] will be used if not null, if not it's ignored
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun i(message: String, error: Throwable? = null) {
            logHandler.info(callerTag(), message, error)
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        @Throws(IOException::class)
        fun init(context: Context) {
            // Only the first call builds the file tree and installs the internal handler. Later
            // calls do nothing, even when given a different Context.
            if (fileLoggerTree == null) {
                fileLoggerTree = FileLoggerTree.Builder()
                    .appendToFile(true)
                    .file(getFilesDir(context))
                    .filename("pritelio_log%g.log")
                    .filter(TagPrefixFilter("Pritelio", true))
                    .fileLimit(2)
                    .formatter(CommaFormatter.getInstance())
                    .build()

                // Sends log calls made inside com.pritelio.logger.Logger through this class's
                // logHandler, so they get the same level checks, masking and file output.
                com.pritelio.logger.Logger.setLogHandler(DefaultInternalLogHandler())
            }
        }

        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun isDebugLevel(): Boolean {
            return level.value <= Level.DEBUG.value
        }

        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun isVerboseLevel(): Boolean {
            return level.value <= Level.VERBOSE.value
        }

        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun setLogLevel(level: Level) {
            // Levels below INFO, meaning DEBUG and VERBOSE, are ignored without any error. The
            // previous level then stays in place, both here and in the internal logger.
            if (level.value >= Level.INFO.value || level.value == Level.NONE.value) {
                this.level = level
                com.pritelio.logger.Logger.setLogLevel(toLoggerLevel(level))
            }
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        fun setLogToConsole(logToConsole: Boolean) {
            Logger.logToConsole = logToConsole
        }
    }

    interface LogHandler {
        fun debug(tag: String, message: String, error: Throwable?)

        fun error(tag: String, message: String, error: Throwable?)

        fun info(tag: String, message: String, error: Throwable?)

        fun verbose(tag: String, message: String, error: Throwable?)

        fun warning(tag: String, message: String, error: Throwable?)
    }

    class DefaultInternalLogHandler: com.pritelio.logger.Logger.LogHandler {
        override fun d(message: String, error: Throwable?) {
            logHandler.debug(callerTag(), message, error)
        }

        override fun e(message: String, error: Throwable?) {
            logHandler.error(callerTag(), message, error)
        }

        override fun i(message: String, error: Throwable?) {
            logHandler.info(callerTag(), message, error)
        }

        override fun v(message: String, error: Throwable?) {
            logHandler.verbose(callerTag(), message, error)
        }

        override fun w(message: String, error: Throwable?) {
            logHandler.warning(callerTag(), message, error)
        }
    }

    class DefaultLogHandler : LogHandler {
        @JvmField
        val patterns: ArrayList<Pattern> = ArrayList()

        /**
         * The patterns are compiled once, case-insensitive, on first use and then reused. An empty
         * MaskSensitiveData would trigger a rebuild attempt on every call. Synchronized, as any
         * thread may log first.
         */
        @Synchronized
        fun getPatterns(): List<Pattern> {
            if (patterns.isEmpty()) {
                val patternFlags = Pattern.CASE_INSENSITIVE
                for (maskSensitiveData in MaskSensitiveData.values()) {
                    val expression: String = maskSensitiveData.regEx
                    val pattern = Pattern.compile(expression, patternFlags)
                    patterns.add(pattern)
                }
            }

            return patterns
        }


        override fun debug(tag: String, message: String, error: Throwable?) {
            // no-op
        }

        override fun error(tag: String, message: String, error: Throwable?) {
            // A lower level value means more output. So errors are logged at ERROR and at every
            // more detailed level.
            if (level.value <= Level.ERROR.value) {
                val maskedMessage = maskMessage(message)
                if (logToConsole) {
                    // The console tag is worked out again here instead of using the given tag.
                    // Because frames from Logger are skipped, it resolves to the same external
                    // caller.
                    Log.e(callerTag(), maskedMessage, error)
                }
                // Nothing is written to a file until init has created the tree.
                fileLoggerTree?.log(Log.ERROR, tag, maskedMessage, error)
                Reporter.addStacktrace(error)
            }
        }

        override fun info(tag: String, message: String, error: Throwable?) {
            if (level.value <= Level.INFO.value) {
                val maskedMessage = maskMessage(message)

                if (logToConsole) {
                    Log.i(callerTag(), maskedMessage, error)
                }
                fileLoggerTree?.log(Log.INFO, tag, maskedMessage, error)
            }
        }

        @VisibleForTesting
        fun maskMessage(message: String): String {
            var maskedMessage = message

            // Each pattern is matched against the original message, but the replacement is applied
            // to the text already masked by earlier patterns. Every match of each pattern is
            // masked, wherever its value's text appears.
            try {
                for (pattern in getPatterns()) {
                    val matcher = pattern.matcher(message)
                    while (matcher.find()) {
                        // Group 2 holds the sensitive value. A pattern without that group throws,
                        // and the catch then returns whatever masking has been done so far.
                        val foundGroup = matcher.group(2)
                        if (foundGroup != null) {
                            maskedMessage = maskedMessage.replace(foundGroup, MASK_CARD)
                        }
                    }
                }
            } catch (e: Throwable) {
                // ignore
            }
            return maskedMessage
        }

        override fun verbose(tag: String, message: String, error: Throwable?) {
            // no-op
        }

        override fun warning(tag: String, message: String, error: Throwable?) {
            if (level.value <= Level.WARN.value) {
                val maskedMessage = maskMessage(message)
                if (logToConsole) {
                    Log.w(callerTag(), maskedMessage, error)
                }

                fileLoggerTree?.log(Log.WARN, tag, maskedMessage, error)
                Reporter.addStacktrace(error)
            }
        }

        companion object {
            const val MASK_CARD = "[***]"
        }
    }
}
