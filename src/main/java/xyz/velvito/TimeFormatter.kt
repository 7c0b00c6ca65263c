package xyz.velvito

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import xyz.velvito.ui.formatRelativeTime

/**
 * Formats a [LocalTime] to a time string in the format "HH:MM".
 *
 * @return The formatted time string.
 */
fun formatLectureTime(time: LocalTime): String {
    return "${time.hour.toString().padStart(2, '0')}:${
        time.minute.toString().padStart(2, '0')
    }"
}

/**
 * Formats an ISO 8601 timestamp to a date and time string.
 *
 * @param timestamp The timestamp to format.
 * @return The formatted date string.
 */
fun formatLectureDateTime(timestamp: String): String {
    // Throws on a string that isn't a valid ISO 8601 instant; nothing here catches it.
    val instant = Instant.parse(timestamp)
    val timeZone = TimeZone.currentSystemDefault()
    val dateTime = instant.toLocalDateTime(timeZone)

    val date = dateTime.date
    val time = dateTime.time

    // Today is taken in the same zone as the lecture, so a lecture shortly after local midnight
    // still counts as "Tomorrow".
    val today = Clock.System.now().toLocalDateTime(timeZone).date
    val yesterday = today.minus(DatePeriod(days = 1))
    val tomorrow = today.plus(DatePeriod(days = 1))

    // Dates further off fall through to "5. March, 14:30"; the year is never shown.
    return when (date) {
        today -> "Today, ${formatLectureTime(time)}"
        tomorrow -> "Tomorrow, ${formatLectureTime(time)}"
        yesterday -> "Yesterday, ${formatLectureTime(time)}"
        else -> {
            val monthName = when (date.monthNumber) {
                1 -> "January"
                2 -> "February"
                3 -> "March"
                4 -> "April"
                5 -> "May"
                6 -> "June"
                7 -> "July"
                8 -> "August"
                9 -> "September"
                10 -> "October"
                11 -> "November"
                12 -> "December"
                else -> date.monthNumber.toString()
            }
            return "${date.dayOfMonth}. $monthName, ${formatLectureTime(time)}"
        }
    }
}

/**
 * Checks if a lecture is within a 3-hour time window from now.
 *
 * @param timestamp The ISO8601 timestamp of the lecture.
 * @return `true` if the lecture is within 3 hours from now, `false` otherwise.
 */
fun isLectureWithinThreeHours(timestamp: String): Boolean {
    // Throws on an unparseable timestamp, like formatLectureDateTime.
    val lectureInstant = Instant.parse(timestamp)
    val now = Clock.System.now()
    val timeDiff = lectureInstant - now

    // Both ends inclusive: a lecture starting now or exactly three hours away counts, one already
    // begun does not.
    return timeDiff >= Duration.ZERO && timeDiff <= 3.hours
}

fun formatAbsoluteDate(instant: Instant?): String {
    // A missing instant shows "N/A" instead of throwing.
    if (instant == null) return "N/A"
    return try {
        val localDate =
            instant.toLocalDateTime(TimeZone.currentSystemDefault()).date
        "${localDate.dayOfMonth}.${localDate.monthNumber}.${localDate.year}"
    } catch (_: Exception) {
        "Invalid Date"
    }
}

fun formatLastSignIn(instant: Instant?): String {
    // A user who never signed in shows "Never".
    if (instant == null) return "Never"
    return formatRelativeTime(Clock.System.now(), instant)
}
