/*
 * Keeps a log line with its LocalDateTime, and turns it into a LogEntry whose timestamp is a
 * string.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.utils.DateUtils

import java.time.LocalDateTime

@Keep
data class LogEntryWrapper(
    val localDateTime: LocalDateTime,
    val level : String? = null,
    val message : String? = null
){
    fun toLogEntry() : LogEntry{
        // DateUtils converts the stored time into the string form that LogEntry's isoTimestamp
        // field takes.
        val dateTimeInUTC = DateUtils.getDateTimeInUTC(localDateTime)
        return LogEntry(dateTimeInUTC,level,message)
    }
}
