/*
 * Checks NativeGpsEventTime. It reads clock times written in several loose forms and combines a
 * stop's date with its start and end times into an event end instant. That end decides when the
 * afbouw window opens and when the event counts as over. Expected instants are built as
 * Europe/Amsterdam wall-clock times.
 */
package nl.obvinex.driverappgps.nativegps

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeGpsEventTimeTest {
    private val amsterdam = ZoneId.of("Europe/Amsterdam")

    /**
     * ms turns a local date-time text into epoch milliseconds in the Amsterdam zone, so each
     * expectation reads as a wall-clock time.
     */
    private fun ms(text: String) = LocalDateTime.parse(text).atZone(amsterdam).toInstant().toEpochMilli()

    /**
     * stop builds a route stop that sets only the date, start, end and teardown date; the other
     * positional fields are fixed values or null.
     */
    private fun stop(date: String? = "2026-06-10", start: String? = null, end: String? = null, teardownDate: String? = null) =
        NativeGpsRouteStop(1, 52.0, 5.0, 1, date, start, end, null, teardownDate, null, null, null, null)

    @Test
    fun parseTimeTakesTheWrittenForms() {
        // Accepted separators are ':', 'u', '.', ';' and spaces around them. A bare three- or
        // four-digit number splits into an hour and a two-digit minute, so "930" gives 09:30.
        // Trailing text such as " uur" or " (GPS)" is ignored. Seconds are kept only when valid,
        // so "14:30:75" falls back to 14:30.
        val taken = mapOf(
            "14:30" to "14:30", "9:05" to "09:05", "14u30" to "14:30", "14.30 uur" to "14:30", "14;30" to "14:30",
            " 14 : 30 " to "14:30", "930" to "09:30", "1415" to "14:15", "14:30 (GPS)" to "14:30",
            "14:30:45" to "14:30:45", "14:30:75" to "14:30", "0:00" to "00:00",
        )
        taken.forEach { (text, time) -> assertEquals(text, LocalTime.parse(time), NativeGpsEventTime.parseTime(text)) }
    }

    @Test
    fun parseTimeRefusesTheRest() {
        // Refused inputs are an hour above 23, a minute above 59, a one-digit minute, an hour
        // alone, five digits, letters and a missing hour, along with null and blank text.
        listOf(null, "", "   ", "25:00", "2460", "14:60", "abc", "1:2", "14", "12345", "u30").forEach {
            assertNull(it, NativeGpsEventTime.parseTime(it))
        }
    }

    @Test
    fun anEndAtOrBeforeTheStartIsOnTheNextDay() {
        // A 22:00 start with a 02:00 end ends at 02:00 the next day. An end equal to its start
        // (18:00 to 18:00) also rolls over to the next day. An unreadable start keeps the end on
        // the stop's own date, and an unreadable end or a missing date gives null.
        assertEquals(ms("2026-06-11T02:00"), NativeGpsEventTime.eventEndMs(stop(start = "22:00", end = "02:00")))
        assertEquals(ms("2026-06-11T18:00"), NativeGpsEventTime.eventEndMs(stop(start = "18:00", end = "18:00")))
        assertEquals(ms("2026-06-10T18:00"), NativeGpsEventTime.eventEndMs(stop(start = "14:00", end = "18:00")))
        assertEquals(ms("2026-06-10T02:00"), NativeGpsEventTime.eventEndMs(stop(start = "bad", end = "02:00")))
        assertNull(NativeGpsEventTime.eventEndMs(stop(end = "later")))
        assertNull(NativeGpsEventTime.eventEndMs(stop(date = null, end = "18:00")))
    }

    @Test
    fun eventEndAndAfbouwWindowFollowTheEndTime() {
        // For a 14:00 to 18:00 event, the end check turns true at exactly 18:00 and the afbouw
        // window opens 30 minutes earlier, at 17:30.
        val evening = stop(start = "14:00", end = "18:00")
        assertFalse(NativeGpsEventTime.isAtOrAfterEventEnd(evening, ms("2026-06-10T17:59:59")))
        assertTrue(NativeGpsEventTime.isAtOrAfterEventEnd(evening, ms("2026-06-10T18:00")))
        assertFalse(NativeGpsEventTime.afbouwWindowOpen(evening, ms("2026-06-10T17:29:59")))
        assertTrue(NativeGpsEventTime.afbouwWindowOpen(evening, ms("2026-06-10T17:30")))
    }

    @Test
    fun withoutAnEndTimeTheEventDayDecides() {
        // The stop date here is not ISO, so only the teardown date is left. Both checks turn true
        // at the midnight after it and not a minute before. With no date at all, neither check is
        // ever true, even years later.
        val corruptDate = stop(date = "10-06-2026", teardownDate = "2026-06-10")
        for (check in listOf(NativeGpsEventTime::isAtOrAfterEventEnd, NativeGpsEventTime::afbouwWindowOpen)) {
            assertFalse(check(corruptDate, ms("2026-06-10T23:59")))
            assertTrue(check(corruptDate, ms("2026-06-11T00:00")))
            assertFalse(check(stop(date = null), ms("2030-01-01T00:00")))
        }
    }
}
