/*
 * Calls the date helpers directly, without Robolectric or the UI. Inputs are built as wall-clock
 * times in the JVM's default zone and passed on as ISO UTC strings, so the expected labels hold in
 * any zone the tests run in.
 */
package xyz.velvito

import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.velvito.ui.formatRelativeTime
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * The date rules the home tab and the user lists rest on.
 */
class TimeFormatterTest {
    private val zone = TimeZone.currentSystemDefault()

    /**
     * Turns a local date and time in the default zone into an instant string.
     */
    private fun atLocal(date: kotlinx.datetime.LocalDate, hour: Int, minute: Int) =
        LocalDateTime(date.year, date.monthNumber, date.dayOfMonth, hour, minute).toInstant(zone).toString()

    @Test
    fun lectureDateNamesTodayTomorrowYesterdayElseDayAndMonth() {
        val today = Clock.System.now().toLocalDateTime(zone).date
        assertEquals("Today, 09:05", formatLectureDateTime(atLocal(today, 9, 5)))
        assertEquals("Tomorrow, 14:30", formatLectureDateTime(atLocal(today.plus(DatePeriod(days = 1)), 14, 30)))
        assertEquals("Yesterday, 23:59", formatLectureDateTime(atLocal(today.minus(DatePeriod(days = 1)), 23, 59)))
        // Two years ahead is never today, tomorrow or yesterday, so the day-and-month form is
        // used.
        val other = kotlinx.datetime.LocalDate(today.year + 2, 3, 5)
        assertEquals("5. March, 14:30", formatLectureDateTime(atLocal(other, 14, 30)))
    }

    @Test
    fun lectureWithinThreeHoursIncludesNowUpToThreeHoursOnly() {
        val now = Clock.System.now()
        assertTrue(isLectureWithinThreeHours(now.plus(5.seconds).toString()))
        assertTrue(isLectureWithinThreeHours(now.plus(2.hours + 59.minutes).toString()))
        assertFalse(isLectureWithinThreeHours(now.plus(3.hours + 1.minutes).toString()))
        assertFalse(isLectureWithinThreeHours(now.minus(1.minutes).toString()))
    }

    @Test
    fun relativeTimeBuckets() {
        // A fixed noon keeps whole-day steps, each 24 h, away from midnight, even across a clock
        // change. Worked cases: 59 s gives "just now" and 60 s gives "1 minute ago". 13 days
        // rounds down to one week. 40 days falls in the same year, so no year is shown. 365 days
        // lands in 2025, so the year is included.
        val now = kotlinx.datetime.LocalDate(2026, 6, 15).atStartOfDayIn(zone).plus(12.hours)
        assertEquals("just now", formatRelativeTime(now, now.minus(59.seconds)))
        assertEquals("1 minute ago", formatRelativeTime(now, now.minus(1.minutes)))
        assertEquals("5 hours ago", formatRelativeTime(now, now.minus(5.hours)))
        assertEquals("yesterday", formatRelativeTime(now, now.minus(1.days)))
        assertEquals("3 days ago", formatRelativeTime(now, now.minus(3.days)))
        assertEquals("1 week ago", formatRelativeTime(now, now.minus(13.days)))
        assertEquals("on May 6", formatRelativeTime(now, now.minus(40.days)))
        assertEquals("on Jun 15, 2025", formatRelativeTime(now, now.minus(365.days)))
    }
}
