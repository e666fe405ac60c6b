package au.ixterio.vantage.pages

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part 2 of 10 of the Tables class: its JSON export, the date and
// time helpers, opening hours and booking start and end times.
// Members used here and declared in other parts:
//   private fun openAt(local: ZonedDateTime, hm: String): ZonedDateTime?
//   class Booking
//   class Cell
//   class Feature
//   class Floor
//   class Length
//   class Plan
//   class Pos
//   class Settings
//   class Table
object Tables {
    /**
     * Falls back to another UTC+8 zone when the zone rules lack Australia/Perth.
     */
    val zone: ZoneId = runCatching { ZoneId.of("Australia/Perth") }
        .getOrDefault(ZoneId.of("Asia/Singapore"))
    /**
     * English keeps day names, month names and am/pm the same whatever the device locale is.
     */
    private val en: Locale = Locale.ENGLISH

    val holding: Set<String> = emptySet()

    fun json(st: Settings, over: JsonObject?): JsonObject = buildJsonObject {
        // Start from the fields of over, if given; the fields written below replace them.
        over?.forEach { put(it.key, it.value) }
        put("on", st.on)
        put("tables", buildJsonArray {
            st.tables.forEach { t ->
                add(
                    buildJsonObject {
                        put("id", t.id); put("name", t.name); put("seats", t.seats)
                        put("joins", buildJsonArray { t.joins.forEach { add(it) } })
                        t.at?.let { put("at", buildJsonObject { put("col", it.col); put("row", it.row) }) }
                        t.pos?.let { put("pos", buildJsonObject { put("x", it.x); put("y", it.y) }) }
                        t.shape?.let { put("shape", it) }
                        t.rot?.let { put("rot", it) }
                        // Width and height are written only as a pair.
                        if (t.w != null && t.h != null) { put("w", t.w); put("h", t.h) }
                    }
                )
            }
        })
        st.floor?.let { f -> put("floor", buildJsonObject { put("cols", f.cols); put("rows", f.rows) }) }
        st.plan?.let { p -> put("plan", buildJsonObject { put("w", p.w); put("h", p.h) }) }
        st.features?.let { fs ->
            put("features", buildJsonArray {
                fs.forEach { f ->
                    add(buildJsonObject {
                        put("id", f.id); put("kind", f.kind); put("label", f.label)
                        put("x", f.x); put("y", f.y); put("w", f.w); put("h", f.h)
                    })
                }
            })
        }
        // A length with no upTo is written without that key.
        put("lengths", buildJsonArray {
            st.lengths.forEach { l ->
                add(buildJsonObject { l.upTo?.let { put("upTo", it) }; put("minutes", l.minutes) })
            }
        })
        put("turnover", st.turnover)
        st.step?.let { put("step", it) }
        st.leadMinutes?.let { put("leadMinutes", it) }
        st.daysAhead?.let { put("daysAhead", it) }
        put("deposit", buildJsonObject {
            put("on", st.deposit.on)
            put("perPerson", st.deposit.perPerson)
            put("fromSize", st.deposit.fromSize)
            put("payWithinMinutes", st.deposit.payWithinMinutes)
        })
    }

    // ── Time helpers ──────────────────────────────────────────────────────

    fun date(s: String?): ZonedDateTime? = BoxStore.date(s)?.withZoneSameInstant(zone)

    fun now(): ZonedDateTime = ZonedDateTime.now(zone)

    /** An instant in ISO form, to the second. */
    fun iso(d: ZonedDateTime): String = d.toInstant().truncatedTo(ChronoUnit.SECONDS).toString()

    /** The day, in the shop's time. */
    fun ymd(d: ZonedDateTime): String = d.withZoneSameInstant(zone).toLocalDate().toString()

    fun startOfDay(d: ZonedDateTime): ZonedDateTime =
        d.withZoneSameInstant(zone).toLocalDate().atStartOfDay(zone)

    fun fmt(d: ZonedDateTime, pattern: String): String =
        d.withZoneSameInstant(zone).format(DateTimeFormatter.ofPattern(pattern, en))

    /**
     * 7:05 PM comes out as "7:05pm".
     */
    fun clock(d: ZonedDateTime): String = fmt(d, "h:mma").lowercase()

    /**
     * Compares calendar dates in the shop's zone, so 23:59 and 00:01 differ even two minutes
     * apart.
     */
    fun sameDay(a: ZonedDateTime, b: ZonedDateTime): Boolean =
        a.withZoneSameInstant(zone).toLocalDate() == b.withZoneSameInstant(zone).toLocalDate()

    /** Today, tomorrow, or a date — how the day is spoken. */
    fun dayWords(d: ZonedDateTime, now: ZonedDateTime = now()): String = when {
        sameDay(d, now) -> "Today"
        sameDay(d, now.plusDays(1)) -> "Tomorrow"
        else -> fmt(d, "EEE d MMM")
    }

    /** The hours a shop keeps on that day, or null when they're not given. */
    fun open(day: ZonedDateTime, hours: Map<String, List<List<String>>>?): Pair<ZonedDateTime, ZonedDateTime>? {
        val days = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
        val d = day.withZoneSameInstant(zone)
        // dayOfWeek runs from 1 for Monday to 7 for Sunday, so % 7 sends Sunday to 0 and "sun".
        // Only the first span of the day is used, and it must hold exactly an opening and a
        // closing time, or the day counts as having no hours.
        val span = hours?.get(days[d.dayOfWeek.value % 7])?.firstOrNull()?.takeIf { it.size == 2 }
            ?: return null
        // If either time can't be read, the whole day gets no hours rather than a half-open span.
        return Pair(openAt(d, span[0]) ?: return null, openAt(d, span[1]) ?: return null)
    }

    /** When a booking starts, in the shop's time. */
    fun start(b: Booking): ZonedDateTime =
        date(b.at) ?: ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, zone)

    /**
     * Minutes are added to the start, so 19:30 plus 90 gives 21:00. A booking whose start can't be
     * read ends a fixed time after the same fallback instant.
     */
    fun end(b: Booking): ZonedDateTime = start(b).plusMinutes(b.minutes.toLong())
}
