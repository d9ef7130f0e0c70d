package com.pritelio.client.extensions

import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The default time zone's id and its short name at [date] (daylight time aware),
 * e.g. "Europe/Paris CEST".
 */
fun getTimezone(date: Date): String {
    val timeZone = TimeZone.getDefault()
    return timeZone.id + " " + timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.SHORT, Locale.US)
}
