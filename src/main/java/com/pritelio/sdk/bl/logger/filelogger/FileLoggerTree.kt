/*
 * Maps Android log priorities to java.util.logging levels and publishes each message as a record
 * through one FileHandler. That handler's level check, filter and formatter then decide what is
 * written. The Builder collects the options and creates the handler in build, which opens the
 * files at once, so an I/O failure surfaces there as an exception.
 */
package com.pritelio.sdk.bl.logger.filelogger

import android.util.Log
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Filter
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord

/**
 * Writes log lines to rotating files through a [FileHandler]. The file name is a FileHandler
 * pattern, e.g. "pritelio_log%g.log" gives pritelio_log0.log (newest) and pritelio_log1.log.
 */
class FileLoggerTree private constructor(private val handler: FileHandler) {

    fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // VERBOSE and any unknown priority fall to FINER, the lowest level used here.
        val level = when (priority) {
            Log.ERROR, Log.ASSERT -> Level.SEVERE
            Log.WARN -> Level.WARNING
            Log.INFO -> Level.INFO
            Log.DEBUG -> Level.FINE
            else -> Level.FINER
        }
        handler.publish(LogRecord(level, message).apply {
            loggerName = tag
            thrown = t
        })
    }

    class Builder {
        private var append = false
        private var dir: File? = null
        private var filename = "log%g.log"
        private var filter: Filter? = null
        private var fileLimit = 1
        private var formatter: Formatter? = null

        fun appendToFile(append: Boolean) = apply { this.append = append }

        fun file(dir: File) = apply { this.dir = dir }

        fun filename(filename: String) = apply { this.filename = filename }

        fun filter(filter: Filter) = apply { this.filter = filter }

        fun fileLimit(fileLimit: Int) = apply { this.fileLimit = fileLimit }

        fun formatter(formatter: Formatter) = apply { this.formatter = formatter }

        fun build(): FileLoggerTree {
            // With no dir set, the file name alone is the path, relative to the working directory.
            // Each file rotates at SIZE_LIMIT bytes (1,048,576) across fileLimit generations, so
            // the default of 1 keeps a single file.
            val handler = FileHandler(File(dir, filename).path, SIZE_LIMIT, fileLimit, append)
            handler.level = Level.ALL
            handler.encoding = "UTF-8"
            filter?.let { handler.filter = it }
            formatter?.let { handler.formatter = it }
            return FileLoggerTree(handler)
        }
    }

    companion object {
        /** Bytes per file before the handler rotates to the next generation. */
        private const val SIZE_LIMIT = 1024 * 1024
    }
}
