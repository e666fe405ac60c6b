/*
 * Wraps the business-scoped phone routes and turns their JSON replies into Call, PhoneListing,
 * Planned and LiveSummary values, using defaults where fields are missing. Every route passes
 * through businessPath, so each request names its business. listing is the one read that also sets
 * the shared MESSAGE_NUMBER, so that field stays null until a listing gets that far. Most reads
 * turn failures into null or an empty list, and askToCall returns an error text instead. The last
 * four functions format epoch-millisecond times and second counts for display.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reading and sending the phone calls of a business.
 */
object Phone {
    private val AU = java.util.Locale.ENGLISH

    /** The business's own line, as spoken; a call to it is allowed without asking. */
    var MESSAGE_NUMBER: String? = null

    /**
     * A business route with the "business" query parameter on the end.
     */
    private fun businessPath(b: Business, path: String): String {
        // A path that already has a query, such as "calls/live/7?after=3", gets "&business=…"
        // added; any other path starts a query with "?".
        val q = if (path.contains("?")) "&" else "?"
        return "$path${q}business=${b.id}"
    }

    /**
     * Missing text and flags become "" and false, and a missing time becomes 0.0, so a partial
     * record still builds while optional fields stay null. A transcript that is not an array gives
     * null, and entries in it that are not objects are dropped.
     */
    private fun call(j: JsonObject) = Call(
        id = j.str("id") ?: "",
        at = j.dbl("at") ?: 0.0,
        from = j.str("from"),
        callerName = j.str("callerName"),
        seconds = j.dbl("seconds"),
        title = j.str("title"),
        summary = j.str("summary"),
        transferred = j.bool("transferred") ?: false,
        handled = j.bool("handled") ?: false,
        ended = j.bool("ended") ?: false,
        messages = j.list("messages").map {
            PhoneMessage(it.str("name") ?: "", it.str("number"), it.str("message") ?: "", it.bool("urgent") ?: false, it.bool("followedUp"))
        },
        bookings = j.list("bookings").map {
            Booking(it.str("id") ?: "", it.dbl("at") ?: 0.0, it.str("name") ?: "", it.str("number"), it.str("reason"), it.str("status") ?: "")
        },
        needs = j.bool("needs") ?: false,
        direction = j.str("direction"),
        reason = j.str("reason"),
        transcript = (j["transcript"] as? JsonArray)?.mapNotNull {
            (it as? JsonObject)?.let { o -> Line(o.str("who") ?: "", o.str("said") ?: "", o.dbl("sec")) }
        },
    )

    /** Everything for the screen, in one call. */
    suspend fun listing(b: Business): PhoneListing? = runCatching {
        val j = Route.get(businessPath(b, "calls"), 60).getObj()
        val st = j.o("status")
        // This is overwritten on each fetch that reaches this line, and it becomes null when the
        // status has no number.
        MESSAGE_NUMBER = st.str("number")?.let { spoken(it) }
        PhoneListing(
            calls = j.list("calls").map(::call),
            waiting = j.int_("waiting") ?: 0,
            connected = st.bool("connected") ?: false,
            number = st.str("number"),
            assistant = st.o("settings").str("assistantName"),
            queue = j.list("queue").map {
                Planned(
                    it.str("id") ?: "", it.str("to") ?: "", it.str("name"),
                    it.str("reason") ?: "", it.str("source") ?: "", it.str("by"),
                    it.str("status") ?: "", it.dbl("notBefore"),
                    it.str("priority"), it.str("lastError"))
            },
            // Calls still going on; ended ones are left out
            live = j.list("live").filter { it.bool("ended") != true }.map {
                // A live call with no direction is treated as inbound ("in").
                LiveSummary(it.str("id") ?: "", it.str("number"), it.str("who"), it.str("direction") ?: "in", it.dbl("startedAt") ?: 0.0)
            },
        )
    }.getOrNull()

    /**
     * The !! turns an empty reply into an exception, which runCatching then maps to null like any
     * other failure.
     */
    suspend fun one(b: Business, id: String): Call? =
        runCatching { call(Route.get(businessPath(b, "calls/$id"), 60).getObj()!!) }.getOrNull()

    /**
     * This reports only whether the request threw; the reply body is discarded.
     */
    suspend fun post(b: Business, path: String, body: JsonObject): Boolean =
        runCatching { Route.request("POST", businessPath(b, path), body, 60) }.isSuccess

    /**
     * This call is not wrapped in runCatching, so any exception from Route.bytes reaches the
     * caller.
     */
    suspend fun audio(b: Business, id: String): ByteArray? =
        Route.bytes(businessPath(b, "calls/$id/audio"))

    suspend fun live(b: Business, id: String, after: Int): JsonObject? =
        runCatching { Route.get(businessPath(b, "calls/live/$id?after=$after"), 30).getObj() }.getOrNull()

    suspend fun credit(b: Business): JsonObject? =
        runCatching { Route.get(businessPath(b, "phone/credit"), 30).getObj() }.getOrNull()
    /** People on the books to call. */
    suspend fun people(b: Business): List<JsonObject> = runCatching {
        Route.get(businessPath(b, "calls/people")).getObj().list("people")
    }.getOrDefault(emptyList())

    /** Book an outbound call. Returns the error message on failure,
     *  else null. */
    suspend fun askToCall(
        b: Business, to: String, name: String?, reason: String, clientId: Int?, auto: Boolean = false,
    ): String? = try {
        // The name and clientId fields are sent only when given, and auto only when true.
        Route.request("POST", businessPath(b, "calls/outbound"), buildJsonObject {
            put("to", to)
            put("reason", reason)
            name?.let { put("name", it) }
            clientId?.let { put("clientId", it) }
            if (auto) put("auto", true)
        }, 60)
        null
    } catch (e: Exception) {
        // An exception with no message gets a fixed retry text instead.
        e.message ?: "That did not work just now. Try again in a moment."
    }
    /**
     * Times from today show only the clock, as "3:05 pm"; times from the day before get a
     * "Yesterday " prefix; older or future times show a short date with no time, as "Mon 4 Mar".
     * All of these are judged in the system zone.
     */
    fun `when`(ms: Double): String {
        val d = Instant.ofEpochMilli(ms.toLong()).atZone(ZoneId.systemDefault())
        fun f(p: String) = d.format(DateTimeFormatter.ofPattern(p, AU)).replace("am", "am").replace("AM", "am").replace("PM", "pm")
        return when {
            d.toLocalDate() == LocalDate.now() -> f("h:mm a")
            d.toLocalDate() == LocalDate.now().minusDays(1) -> "Yesterday ${f("h:mm a")}"
            else -> f("EEE d MMM")
        }
    }

    /**
     * Negative input clamps to 0 and fractions are truncated, so 125.7 gives "2:05". Minutes never
     * roll into hours: 3700 gives "61:40".
     */
    fun clock(secs: Double): String {
        val t = maxOf(0, secs.toInt())
        return "%d:%02d".format(t / 60, t % 60)
    }

    fun slot(ms: Double): String =
        Instant.ofEpochMilli(ms.toLong()).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("EEEE d MMMM, h:mm a", AU))
            .replace("AM", "am").replace("PM", "pm")

    /**
     * Null or non-positive input gives null. 75.0 gives "1 min 15 s", 42.0 gives "42 s", and 0.5
     * passes the check but truncates to "0 s".
     */
    fun length(s: Double?): String? {
        if (s == null || s <= 0) return null
        val m = s.toInt() / 60; val r = s.toInt() % 60
        return if (m > 0) "$m min $r s" else "$r s"
    }
}
