/*
 * Turns the gap between two instants into a short English phrase, stepping up from seconds through
 * minutes, hours, days and weeks, then falling back to an abbreviated calendar date in the
 * device's time zone once the gap reaches 30 days.
 */
package xyz.velvito.ui

import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun formatRelativeTime(now: Instant, pastTime: Instant): String {
    val diff: Duration = now - pastTime

    val seconds = diff.inWholeSeconds
    val minutes = diff.inWholeMinutes
    val hours = diff.inWholeHours
    val days = diff.inWholeDays

    return when {
        // A pastTime later than now gives a negative gap, which also lands here as "just now".
        seconds < 60 -> when (val s = seconds) {
            else -> "just now"
        }

        minutes < 60 -> "${minutes} ${if (minutes == 1L) "minute" else "minutes"} ago"
        hours < 24 -> "${hours} ${if (hours == 1L) "hour" else "hours"} ago"
        days < 7 -> when (val d = days) {
            1L -> "yesterday"
            else -> "${days} days ago"
        }

        days < 30 -> {
            // Integer division, so 20 days gives 2 weeks and 29 days gives 4.
            val weeks = days / 7
            "${weeks} ${if (weeks == 1L) "week" else "weeks"} ago"
        }

        else -> {
            val date = pastTime.toLocalDateTime(TimeZone.currentSystemDefault())
            val currentDate = now.toLocalDateTime(TimeZone.currentSystemDefault())

            val year = currentDate.year
            // MARCH becomes "Mar".
            val month = date.month.name.lowercase().replaceFirstChar { it.titlecase() }.take(3)

            if (date.year == year) {
                "on $month ${date.dayOfMonth}"
            } else {
                "on $month ${date.dayOfMonth}, ${date.year}"
            }

        }
    }
}
