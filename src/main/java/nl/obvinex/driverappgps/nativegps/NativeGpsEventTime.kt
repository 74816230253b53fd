package nl.obvinex.driverappgps.nativegps

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Works out when an event on a stop starts and ends in local Amsterdam time.
 * Every unparseable value resolves to null.
 */
internal object NativeGpsEventTime {
    private val AMSTERDAM = ZoneId.of("Europe/Amsterdam")
    private val GPS_SUFFIX = Regex("\\(gps\\)", RegexOption.IGNORE_CASE)
    private val UUR = Regex("\\buur\\b", RegexOption.IGNORE_CASE)
    /**
     * "u" becomes a separator only before trailing minutes (and optional seconds): "14u30" becomes
     * "14:30".
     */
    private val U_SEPARATOR = Regex("u(?=\\d{2}(?::\\d{2})?\$)", RegexOption.IGNORE_CASE)
    private val SEPARATORS = Regex("[.;]")
    private val WHITESPACE = Regex("\\s+")
    private val CLOCK = Regex("^(\\d{1,2}):(\\d{2})(?::\\d{2})?$")
    private val COMPACT = Regex("^\\d{3,4}$")
    private val SECONDS = Regex(":\\d{2}:(\\d{2})")

    /**
     * Parses h:mm / hh:mm (optionally with seconds) and compact hmm / hhmm,
     * ignoring a "(gps)" suffix and "uur", and accepting "u", "." and ";" as separators.
     */
    fun parseTime(value: String?): LocalTime? {
        // Null, empty and whitespace-only input all return null.
        val original = value?.trim()?.ifEmpty { null } ?: return null
        var work = GPS_SUFFIX.replace(original, "")
        work = UUR.replace(work, "")
        work = U_SEPARATOR.replace(work, ":")
        work = SEPARATORS.replace(work, ":")
        // Whitespace is removed last, so "14 : 30" and "14.30 uur" both end as "14:30".
        work = WHITESPACE.replace(work, "")
        val clock = CLOCK.matchEntire(work)
        val hour: Int
        val minute: Int
        if (clock != null) {
            hour = clock.groupValues[1].toInt()
            minute = clock.groupValues[2].toInt()
        } else if (COMPACT.matches(work)) {
            // The last two digits are minutes: "930" is 9:30 and "1415" is 14:15.
            hour = work.dropLast(2).toInt()
            minute = work.takeLast(2).toInt()
        } else {
            return null
        }
        // Seconds are read from the normalised input; an out-of-range seconds
        // part falls back to 0 instead of invalidating the time.
        val seconds = SECONDS.find(work)?.groupValues?.get(1)?.toInt()
            ?.takeIf { it in 0..59 } ?: 0
        // Ranges are checked only after parsing, so "2460" and "25:00" return null.
        if (hour !in 0..23 || minute !in 0..59) return null
        return LocalTime.of(hour, minute, seconds)
    }

    /**
     * Absolute end of the stop's event in epoch ms (Amsterdam). Events ending
     * at or before their start time are overnight: the end is on the next day.
     */
    fun eventEndMs(stop: NativeGpsRouteStop): Long? {
        val date = eventDate(stop) ?: return null
        val end = parseTime(stop.eventEndTime) ?: return null
        val start = parseTime(stop.eventStartTime)
        // Start 22:00 and end 02:00 puts the end on the next day, and equal times do too. With no
        // parseable start, the end stays on the event date.
        val endDate = if (start == null || end.isAfter(start)) date else date.plusDays(1)
        // Zone conversion applies Amsterdam DST, so the ms value follows the local clock on
        // changeover days.
        return LocalDateTime.of(endDate, end)
            .atZone(AMSTERDAM)
            .toInstant()
            .toEpochMilli()
    }

    /**
     * True once the stop's event is over at timestampMs. Without a parseable
     * end time, falls back to "the event day is over".
     */
    fun isAtOrAfterEventEnd(stop: NativeGpsRouteStop, timestampMs: Long): Boolean {
        val date = eventDate(stop) ?: return false
        val endMs = eventEndMs(stop)
        return if (endMs != null) {
            timestampMs >= endMs
        } else {
            localDate(timestampMs).isAfter(date)
        }
    }

    /**
     * The afbouw window opens 30 minutes before the event ends. Without a
     * parseable end time, falls back to "the event day is over".
     */
    fun afbouwWindowOpen(stop: NativeGpsRouteStop, timestampMs: Long): Boolean {
        val date = eventDate(stop) ?: return false
        val endMs = eventEndMs(stop)
        return if (endMs != null) {
            // 30 minutes is 1,800,000 ms.
            timestampMs >= endMs - 30 * 60 * 1000L
        } else {
            localDate(timestampMs).isAfter(date)
        }
    }

    // First parseable date of event, teardown and setup date; a corrupt date
    // field is skipped rather than thrown.
    private fun eventDate(stop: NativeGpsRouteStop): LocalDate? =
        listOf(stop.eventDate, stop.teardownDate, stop.setupDate)
            .firstNotNullOfOrNull { raw ->
                try {
                    // ISO yyyy-MM-dd only. DateTimeParseException is a RuntimeException, so a bad
                    // value moves on to the next field.
                    raw?.let(LocalDate::parse)
                } catch (e: RuntimeException) {
                    null
                }
            }

    private fun localDate(timestampMs: Long): LocalDate =
        Instant.ofEpochMilli(timestampMs).atZone(AMSTERDAM).toLocalDate()
}
