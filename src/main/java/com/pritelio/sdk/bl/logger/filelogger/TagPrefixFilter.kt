package com.pritelio.sdk.bl.logger.filelogger

import java.util.logging.Filter
import java.util.logging.LogRecord

/**
 * Lets through the records whose tag (logger name) starts with [prefix].
 */
class TagPrefixFilter(private val prefix: String, private val ignoreCase: Boolean) : Filter {
    override fun isLoggable(record: LogRecord): Boolean =
        record.loggerName?.startsWith(prefix, ignoreCase) == true
}
