package com.pritelio.sdk.bl.core.utils

import android.content.Context
import androidx.annotation.StringRes
import com.pritelio.sdk.R
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

object DateUtils {

    private const val DEFAULT_DATE_FORMAT = "MMM d"
    private const val DEFAULT_TIME_FORMAT = "h:mm:ss a"

    /**
     * Converts the given local date-time (in the system default zone) to UTC and returns it as a string.
     * Example output: "2025-06-10T08:09:10Z"
     */
    fun getDateTimeInUTC(localDateTime: LocalDateTime): String {
        // A local time skipped by a DST gap moves forward, and in an overlap the earlier offset is
        // used. The result leaves out seconds when they are zero and adds any fraction.
        return localDateTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toString()
    }

    /**
     * Returns the current time in the system default zone as an ISO 8601 timestamp with offset.
     *
     * @return A string representing the current time in ISO 8601 format.
     */
    fun getCurrentIsoTimestamp(): String {
        // The result holds the zone offset, such as "+02:00", and any fractional seconds.
        val now = ZonedDateTime.now()
        val isoFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        return now.format(isoFormatter)
    }

    /**
     * Converts a timestamp into a human-readable string format with separate date and time parts.
     *
     * @param context The context used to access string resources.
     * @param timestamp The timestamp to be formatted, in milliseconds since epoch.
     * @param format The resource ID of the string format to be used.
     * @param dateFormat The format pattern for the date portion of the output (default: "MMM d").
     * @param timeFormat The format pattern for the time portion of the output (default: "h:mm:ss a").
     * @return A formatted string representing the date and time of the provided timestamp.
     */
    fun toFormattedTimestamp(
        context: Context,
        timestamp: Long,
        @StringRes format: Int = R.string.date_timestamp,
        dateFormat: String = DEFAULT_DATE_FORMAT,
        timeFormat: String = DEFAULT_TIME_FORMAT
    ): String {
        // Both formatters below render this instant in the device's default time zone.
        val date = Date(timestamp)

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Dots are
        // removed because some locales abbreviate months with a trailing period.
        val formattedDate = SimpleDateFormat(dateFormat, Locale.getDefault())
            .format(date)
            .toString().replace(".", "")

        // Uppercasing makes the AM/PM marker uppercase in every locale.
        val formattedTime = SimpleDateFormat(timeFormat, Locale.getDefault())
            .format(date)
            .toString().uppercase(Locale.getDefault())

        // The format resource must take two arguments: the date first, then the time.
        return context.getString(format, formattedDate, formattedTime)
    }
}
