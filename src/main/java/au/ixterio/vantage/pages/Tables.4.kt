package au.ixterio.vantage.pages

import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/// Reservations against /cafe/bookings: day (the bookings and settings for a
/// range of days), detail (one booking plus its history) and times (the
/// bookable instants for a party size on a day). `Sample` serves the same
/// shapes from bundled data.
object Tables {
    // settings from the most recent day fetch.
    private var lastSettings: JsonObject? = null
    class Day(val settings: Settings, val bookings: List<Booking>, val hours: Map<String, List<List<String>>>?)
    class Detail(val booking: Booking, val history: List<Event>)
    /// One line of a booking's history: when it happened, who did it, and the
    /// fields as they were afterwards.
    class Event(val whenAt: String, val who: String?, val after: JsonObject?)
    class Times(val times: List<FreeTime>, val minutes: Int?, val deposit: Double?, val why: String?)
    /// One bookable instant and the tables that are free at it.
    class FreeTime(val at: String, val time: String, val tables: List<String>)

    /// A spot feature word → its display word ("counter"→"Counter"); any other
    /// word gets its first letter capitalised.
    fun featureWords(kind: String): String = mapOf(
        "counter" to "Counter", "kitchen" to "Kitchen", "entrance" to "Entrance",
        "window" to "Window", "wall" to "Wall", "bar" to "Bar", "label" to "Label",
    )[kind] ?: kind.replaceFirstChar { it.uppercase() }

    suspend fun day(d: ZonedDateTime, days: Int = 1): Result<Day> {
        if (Sample.on) return Result.success(Sample.day(d, days))
        // Query from midnight so the whole selected day is covered.
        val from = startOfDay(d)
        // The range is [from, from + days) in whole days, so days = 3 from Monday midnight ends at
        // Thursday midnight.
        val to = from.plusDays(days.toLong())
        // Only colons are percent-encoded, so a timestamp such as 00:00 is sent as 00%3A00 inside
        // the query value.
        val q = "from=${iso(from)}&to=${iso(to)}".replace(":", "%3A")
        // Every successful fetch overwrites lastSettings, setting it to null when the response has
        // no "settings".
        return get("/cafe/bookings?$q") { o -> lastSettings = o.o("settings"); day(o) }
    }

    suspend fun detail(id: String): Result<Detail> {
        // In sample mode an unknown id fails with "No such booking." and no request is made.
        if (Sample.on) return Sample.detail(id)?.let { Result.success(it) } ?: Result.failure(Exception("No such booking."))
        return get("/cafe/bookings/$id") { o ->
            val b = booking(o.o("booking")!!)
            // A history entry without "when" gets an empty string.
            val hist = o.list("history").map { h -> Event(h.str("when") ?: "", h.str("who"), h.o("after")) }
            Detail(b, hist)
        }
    }

    // `tables`, when given, narrows the search to those tables.
    suspend fun times(size: Int, day: ZonedDateTime, tables: List<String>? = null): Result<Times> {
        if (Sample.on) return Result.success(Sample.times(size, day, tables))
        val body = buildJsonObject {
            put("size", size); put("date", ymd(day)); put("limit", 500)
            // A null list leaves the key out, but an empty list is still sent as [].
            tables?.let { put("tables", buildJsonArray { it.forEach { t -> add(t) } }) }
        }
        return post("/cafe/bookings/times", body) { o ->
            Times(o.list("times").map { x ->
                FreeTime(x.str("at") ?: "", x.str("time") ?: "", x.strings("tables"))
            }, o.int_("minutes"), o.dbl("deposit"), o.str("why"))
        }
    }
}
