package br.com.sysarix.util

import java.text.DateFormat
import java.util.Date

/** Textos de data e de tempo restante mostrados nas telas. */
object TimeFormat {
    /** Epoch seconds as the device's local date and time, e.g. "16/12/2026 14:30". */
    fun dateTime(epochSeconds: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(epochSeconds * 1000))

    /** A duration in seconds, e.g. "1d 3h", "2h 05min", "12min"; a past end (negative) shows "0min". */
    fun remaining(seconds: Long): String {
        val minutes = seconds.coerceAtLeast(0) / 60
        val days = minutes / (24 * 60)
        val hours = minutes / 60 % 24
        return when {
            days > 0 -> "${days}d ${hours}h"
            hours > 0 -> "%dh %02dmin".format(hours, minutes % 60)
            else -> "${minutes}min"
        }
    }
}
