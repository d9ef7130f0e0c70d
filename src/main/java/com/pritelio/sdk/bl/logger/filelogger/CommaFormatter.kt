/*
 * Formats each log record as one comma-joined line, with the stack trace after it when there is
 * one. A single shared instance is handed out, and format is synchronized because the
 * SimpleDateFormat it holds is not thread-safe.
 */
package com.pritelio.sdk.bl.logger.filelogger

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * One comma-separated line per record: time, level, tag, message, then the stack trace if any.
 */
class CommaFormatter private constructor() : Formatter() {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    override fun format(record: LogRecord): String {
        // A null tag appears as the text null in the third field.
        val line = "${dateFormat.format(Date(record.millis))},${record.level.name},${record.loggerName},${record.message}\n"
        val thrown = record.thrown ?: return line
        val writer = StringWriter()
        thrown.printStackTrace(PrintWriter(writer))
        return line + writer
    }

    companion object {
        private val instance = CommaFormatter()

        @JvmStatic
        fun getInstance(): CommaFormatter = instance
    }
}
