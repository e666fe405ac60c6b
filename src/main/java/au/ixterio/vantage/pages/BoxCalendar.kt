/*
 * Fetches and changes calendar events for the business held in target by calling the box's
 * /calendar routes through Route, adding that business's id to every path. week and span turn the
 * returned JSON into Event, Source and problem lists; when the sample environment variable is set
 * they build fixed events instead. add, change, cancel and move build JSON bodies and send them
 * through post, which turns any failure into an Exception carrying wording for the user from
 * words. colour, name and the date helpers give the screen its labels, with times read and written
 * in the system default zone.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.LocalDateTime

/**
 * Calendar events and sources of the open business, asked for through the box,
 * with colours, names and wording for showing them.
 */
object BoxCalendar {

    /// The business whose calendar is asked for.
    var target: Business? = null

    /**
     * A getter rather than a stored value, so every use reads the current system default zone.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()
    private val australian = Locale("en", "AU")

    /**
     * One calendar entry as the box returns it. at and end are ISO instants for timed events and
     * yyyy-MM-dd dates for all-day ones; instant reads both forms.
     */
    class Event(
        val id: String,
        val source: String,
        val title: String,
        val at: String,
        val end: String?,
        val allDay: Boolean,
        val where: String?,
        val notes: String?,
        val calendar: String?,
        val canChange: Boolean,
        val repeating: Boolean,
    ) {
        // Ids are only unique within a source, so the key joins source and id to tell events apart
        // across calendars.
        val key get() = "$source|$id"
    }

    /**
     * A calendar account the box can read from; JSON reading is done by the private source
     * function.
     */
    class Source(
        val id: String,
        val name: String,
        val connected: Boolean,
        val account: String?,
        val calendar: String?,
        val health: String?,
        val canChange: Boolean,
        /// The code and where it is entered, while sign-in waits for it.
        val waiting: Pair<String, String>?,
    )

    /**
     * Problems pair a source id with the error code that source reported.
     */
    class Week(
        val events: List<Event>,
        val problems: List<Pair<String, String>>,
        val sources: List<Source>,
    )

    /**
     * Fixed sample events, dated against the Monday asked for, used instead of
     * the box when VANTAGE_CALENDAR_SAMPLE is set.
     */
    object Sample {
        /**
         * Only whether the variable exists is checked; any value, even an empty one, turns sample
         * mode on.
         */
        val on get() = System.getenv("VANTAGE_CALENDAR_SAMPLE") != null

        /**
         * day counts from the Monday, so 0 is Monday and 5 is Saturday.
         */
        private fun at(monday: LocalDate, day: Int, hour: Int, minute: Int = 0): String =
            isoAt(monday.plusDays(day.toLong()), LocalTime.of(hour, minute))

        /**
         * length is in minutes. The end is found by carrying whole hours: 9:30 plus 60 gives hour
         * 9 + 90/60 = 10 and minute 90 % 60 = 30, so 10:30. The end hour must stay below 24 or
         * LocalTime.of throws; the latest sample ends at 21:30.
         */
        private fun ev(
            monday: LocalDate, id: String, source: String, title: String,
            day: Int, hour: Int, minute: Int, length: Int,
            where: String? = null, change: Boolean = true,
        ): Event = Event(
            id, source, title, at(monday, day, hour, minute),
            at(monday, day, hour + (minute + length) / 60, (minute + length) % 60),
            false, where, null, null, change, false,
        )

        fun week(monday: LocalDate): Week {
            // Only three sources are listed, while some sample events use a source not among them,
            // so lists keyed by source must handle events with no matching Source.
            val sources = listOf(
                Source("icloud", "Apple Calendar", true, "owner@icloud.com", "Work", "ok", true, null),
                Source("googlecalendar", "Google Calendar", true, "bookings@sample-cafe.example", null, "ok", true, null),
                Source("outlook", "Outlook Calendar", true, "accounts@sample-cafe.example", null, "ok", true, null),
            )
            // Event 12 is all-day, with the date form for at and an exclusive end on the following
            // day, matching what times sends for all-day events.
            val events = listOf(
                ev(monday, "1", "icloud", "Produce delivery", 0, 7, 0, 30, "Back door"),
                ev(monday, "2", "googlecalendar", "Function: Morgan 40th", 0, 18, 0, 180, "Upstairs"),
                ev(monday, "3", "outlook", "Accountant call", 1, 10, 0, 45),
                ev(monday, "4", "calendly", "Catering enquiry: Alex Rivers", 1, 14, 0, 30, change = false),
                ev(monday, "5", "icloud", "Coffee roaster visit", 2, 9, 30, 60),
                ev(monday, "6", "googlecalendar", "Staff meeting", 2, 15, 0, 60),
                ev(monday, "7", "outlook", "Bank: loan review", 2, 15, 30, 45),
                ev(monday, "8", "icloud", "Fridge service", 3, 8, 0, 90, "Kitchen"),
                ev(monday, "9", "googlecalendar", "Group booking: 12", 4, 19, 0, 150),
                ev(monday, "10", "outlook", "Payroll", 4, 11, 0, 30),
                ev(monday, "11", "icloud", "Market stall", 5, 7, 0, 300, "Prahran Market"),
                Event("12", "googlecalendar", "Health inspection", monday.plusDays(3).toString(),
                    monday.plusDays(4).toString(), true, null, null, null, true, false),
            )
            // No problems are reported in sample mode.
            return Week(events, emptyList(), sources)
        }
    }

    /**
     * Unknown sources fall back to one shared colour rather than failing.
     */
    fun colour(source: String): Color = when (source) {
        "icloud" -> Color(0.89f, 0.27f, 0.24f)
        "googlecalendar" -> Color(0.1f, 0.45f, 0.91f)
        "outlook" -> Color(0.0f, 0.6f, 0.58f)
        "calendly" -> Color(0.52f, 0.36f, 0.96f)
        "squareappointments" -> Color(0.33f, 0.33f, 0.33f)
        else -> Color(0.35f, 0.55f, 0.45f)
    }

    /**
     * The map is rebuilt on every call; an unknown source id is shown as the id itself.
     */
    fun name(source: String): String = mapOf(
        "icloud" to "Apple Calendar",
        "googlecalendar" to "Google Calendar",
        "outlook" to "Outlook Calendar",
        "calendly" to "Calendly",
        "squareappointments" to "Square Appointments",
        "servicem8" to "ServiceM8",
        "cliniko" to "Cliniko",
        "hostaway" to "Hostaway",
    )[source] ?: source

    /**
     * Codes are lowercased first, so matching ignores case. A null or unknown code gives the
     * general try-again wording.
     */
    fun words(code: String?): String = when (code?.lowercase()) {
        "icloud-refused-password" -> "iCloud didn't accept that Apple ID and app-specific password. Check both, or make a new app password."
        "icloud-no-calendars" -> "This Apple ID has no calendars for events."
        "microsoft-refused" -> "Microsoft didn't allow it. Ask your Microsoft admin to approve the app, then try again."
        "microsoft-details-look-wrong" -> "Check the Microsoft domain and the app (client) ID."
        "calendar-refused" -> "The calendar stopped accepting this box's sign-in. Connect it again."
        "sign-in-code-expired" -> "The sign-in code ran out. Get a new one."
        "not-from-a-phone" -> "Calendars are connected from a computer."
        "repeating-event" -> "This one repeats. Change repeating events in the calendar's own app, so every week stays right."
        "cannot-change-here" -> "Events from booking tools are changed in that tool."
        "not-found" -> "That event isn't there any more. It may have been changed somewhere else."
        "too-long" -> "An event can be up to 14 days long."
        "needs-a-time" -> "Pick when it is."
        "needs-a-date" -> "Pick when it is."
        "needs-a-title" -> "Give the event a name."
        "apple-id-looks-wrong" -> "That doesn't look like an Apple ID email address."
        "app-password-looks-wrong" -> "An app-specific password looks like abcd-efgh-ijkl-mnop. Make one at account.apple.com."
        else -> "Your box couldn't do that just now. Try again."
    }

    /**
     * The date and time are read as local in the system zone, then written as a UTC instant
     * string.
     */
    fun isoAt(d: LocalDate, t: LocalTime): String =
        d.atTime(t).atZone(zone).toInstant().toString()

    /**
     * The am/pm marker is lowercased, so 9:30 in the morning reads "9:30 am".
     */
    fun time(t: LocalTime): String = t.format(DateTimeFormatter.ofPattern("h:mm a", australian)).lowercase()

    fun time(z: ZonedDateTime): String = z.format(DateTimeFormatter.ofPattern("h:mm a", australian)).lowercase()

    /**
     * Any parse error gives null rather than throwing. A null input returns null straight out of
     * the function.
     */
    fun instant(s: String?): ZonedDateTime? = runCatching {
        // A ten-character string is taken as a bare yyyy-MM-dd date and placed at midnight in the
        // system zone; anything else must be a full ISO instant.
        if (s != null && s.length == 10) LocalDate.parse(s).atStartOfDay(zone)
        else Instant.parse(s ?: return null).atZone(zone)
    }.getOrNull()

    /**
     * A Monday stays as it is; a Sunday goes back six days.
     */
    fun monday(d: LocalDate): LocalDate = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    /**
     * Gives the weekday name, day number and month name, with no year.
     */
    fun dayTitle(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("EEEE d MMMM", australian))

    /**
     * p is a DateTimeFormatter pattern; the Australian English locale sets the day and month
     * names.
     */
    fun short_(d: LocalDate, p: String) = d.format(DateTimeFormatter.ofPattern(p, australian))

    /**
     * Adds the open business's id as a query parameter. It uses & when the path already has a
     * query and ? otherwise, and throws when no business is open.
     */
    private fun withBusiness(path: String): String {
        val join = if (path.contains("?")) "&" else "?"
        val b = target?.id ?: error("No business is open.")
        return "$path${join}business=$b"
    }

    /**
     * Missing id or name become empty strings, and a missing or non-true flag becomes false.
     * waiting stays null unless the JSON has a waiting object.
     */
    private fun source(j: JsonObject): Source {
        val waiting = o(j, "waiting")
        return Source(
            str(j, "id").orEmpty(),
            str(j, "name").orEmpty(),
            bool(j, "connected") == true,
            str(j, "account"), str(j, "calendar"), str(j, "health"),
            bool(j, "canChange") == true,
            waiting?.let { Pair(str(it, "code").orEmpty(), str(it, "url").orEmpty()) },
        )
    }

    /**
     * Any failure, including a missing business, gives an empty list instead of an error, so
     * callers cannot tell "no sources" from "could not ask".
     */
    suspend fun sources(): List<Source> = runCatching {
        list(Route.get(withBusiness("/calendar/sources")).obj, "sources").map(::source)
    }.getOrElse { emptyList() }

    /**
     * An HttpError with a positive code has its message turned into a words code: spaces become
     * hyphens and trailing full stops are dropped, so "not found." becomes "not-found". Any other
     * error is taken to mean the box could not be reached.
     */
    private fun failure(e: Throwable): Exception = Exception(
        if (e is HttpError && e.code > 0) words(e.message?.replace(' ', '-')?.trimEnd('.'))
        else "This computer cannot reach your box. Check Tailscale is on, then try again."
    )

    /**
     * timeout goes straight to Route.request. A reply with no JSON object counts as success with
     * an empty object. On failure, recoverCatching rethrows the user-facing Exception, so the
     * Result carries that message.
     */
    suspend fun post(path: String, fields: JsonObject, timeout: Long = 40): Result<JsonObject> = runCatching {
        Route.request("POST", withBusiness(path), fields, timeout).obj ?: buildJsonObject {}
    }.recoverCatching { throw failure(it) }

    /** Everything the calendar brought back for one week, starting on the Monday. */
    suspend fun week(monday: LocalDate): Result<Week> = runCatching {
        // Sample mode returns before any request, so target need not be set.
        if (Sample.on) return@runCatching Sample.week(monday)
        // This is the following Monday. Because the range ends at its start, the request covers
        // Monday through Sunday.
        val sunday = monday.plusWeeks(1)
        // Day boundaries are midnight in the system zone, sent as epoch milliseconds.
        val millisDay = { d: LocalDate -> d.atStartOfDay(zone).toInstant().toEpochMilli() }
        val j = Route.get(withBusiness("/calendar?from=${millisDay(monday)}&to=${millisDay(sunday)}")).obj
        // Missing text fields become empty strings and missing flags become false, so one
        // malformed event does not fail the whole week.
        val events = list(j, "events").map {
            Event(
                str(it, "id").orEmpty(),
                str(it, "source").orEmpty(),
                str(it, "title").orEmpty(),
                str(it, "at").orEmpty(),
                str(it, "end"),
                bool(it, "allDay") == true,
                str(it, "where"),
                str(it, "notes"),
                str(it, "calendar"),
                bool(it, "canChange") == true,
                bool(it, "repeating") == true,
            )
        }
        // Each problem names the source that failed and its error code, so the other calendars'
        // events can still be shown.
        val problems = list(j, "problems").map { Pair(str(it, "source").orEmpty(), str(it, "error").orEmpty()) }
        Week(events, problems, list(j, "sources").map(::source))
    }.recoverCatching { throw failure(it) }

    /** Events from the start of [from] up to the start of [to], in one request. */
    suspend fun span(from: LocalDate, to: LocalDate): Result<Week> = runCatching {
        if (Sample.on) {
            // Whole weeks are built from the Monday on or before from until a Monday falls on or
            // after to. Sample events can therefore lie outside the asked range.
            val weeks = generateSequence(monday(from)) { it.plusWeeks(1) }.takeWhile { it.isBefore(to) }.toList()
            // Each id is prefixed with its week's index, so a sample event repeated in several
            // weeks keeps a distinct id and key, for example 0-3 and 1-3.
            val all = weeks.flatMapIndexed { n, m -> Sample.week(m).events.map { e -> Event("$n-${e.id}", e.source, e.title, e.at, e.end, e.allDay, e.where, e.notes, e.calendar, e.canChange, e.repeating) } }
            // Sources come from the first week only, since every sample week lists the same ones.
            return@runCatching Week(all, emptyList(), Sample.week(monday(from)).sources)
        }
        // Unlike week, to is sent as given, so the range ends at the start of that day.
        val millis = { d: LocalDate -> d.atStartOfDay(zone).toInstant().toEpochMilli() }
        val j = Route.get(withBusiness("/calendar?from=${millis(from)}&to=${millis(to)}")).obj
        val events = list(j, "events").map {
            Event(
                str(it, "id").orEmpty(),
                str(it, "source").orEmpty(),
                str(it, "title").orEmpty(),
                str(it, "at").orEmpty(),
                str(it, "end"),
                bool(it, "allDay") == true,
                str(it, "where"),
                str(it, "notes"),
                str(it, "calendar"),
                bool(it, "canChange") == true,
                bool(it, "repeating") == true,
            )
        }
        // Problems and sources are read the same way as in week.
        Week(events, list(j, "problems").map { Pair(str(it, "source").orEmpty(), str(it, "error").orEmpty()) }, list(j, "sources").map(::source))
    }.recoverCatching { throw failure(it) }

    /** Adds an event to a calendar. Null when it went in, otherwise the words for what went wrong. */
    suspend fun add(
        source: String, title: String, start: ZonedDateTime, end: ZonedDateTime,
        allDay: Boolean, place: String, notes: String,
    ): String? = post("/calendar/events", buildJsonObject {
        put("source", source)
        // The title is trimmed but not checked here; an empty title goes to the box, which can
        // answer with needs-a-title.
        put("title", title.trim())
        // Blank place or notes leave the key out rather than sending an empty string.
        if (place.isNotBlank()) put("where", place.trim())
        if (notes.isNotBlank()) put("notes", notes.trim())
        // Adds at, end and, for all-day events, allDay, using the rules above times.
        times(this, start, end, allDay)
    }).exceptionOrNull()?.message

    /** Gives an event new times, keeping its title. Null when done, otherwise what went wrong. */
    suspend fun change(e: Event, start: ZonedDateTime, end: ZonedDateTime, allDay: Boolean): String? =
        post("/calendar/events/move", buildJsonObject {
            // The title is sent unchanged alongside source and id.
            put("source", e.source); put("id", e.id); put("title", e.title)
            // Unlike move, this can switch an event between all-day and timed, and fixes an end
            // that is not after the start.
            times(this, start, end, allDay)
        }).exceptionOrNull()?.message

    /** Cancels an event. Null when done, otherwise what went wrong. */
    suspend fun cancel(e: Event): String? =
        post("/calendar/events/cancel", buildJsonObject {
            // The start time is sent along with the identifying fields.
            put("source", e.source); put("id", e.id); put("title", e.title); put("at", e.at)
        }).exceptionOrNull()?.message

    /** Moves an event to start at [to], keeping its length; an event without a readable end counts as one hour. */
    suspend fun move(e: Event, to: LocalDateTime): Result<JsonObject> {
        // An event whose start cannot be read fails without any request.
        val a = instant(e.at) ?: return Result.failure(Exception("This event has no time to move from."))
        // The length is kept from the original times. All-day dates parse to midnight, so a
        // one-day all-day event counts as 24 hours.
        val len = Duration.between(a, instant(e.end) ?: a.plusHours(1))
        // The new start is read as local time in the system zone.
        val start = to.atZone(zone)
        val end = start.plus(len)
        // Sends instants only and no allDay flag, so the body is always that of a timed event.
        return post("/calendar/events/move", buildJsonObject {
            put("source", e.source)
            put("id", e.id)
            put("title", e.title)
            put("at", start.toInstant().toString())
            put("end", end.toInstant().toString())
        })
    }

    // All-day events send dates with an exclusive end that is never before the start; timed
    // events send instants, and an end at or before the start becomes one hour after it.
    private fun times(f: JsonObjectBuilder, start: ZonedDateTime, end: ZonedDateTime, allDay: Boolean) {
        // The end date is pushed one day past the later of the two dates. An event starting and
        // ending on the same Thursday is sent with at Thursday and end Friday.
        if (allDay) {
            f.put("allDay", true)
            f.put("at", start.toLocalDate().toString())
            f.put("end", maxOf(end.toLocalDate(), start.toLocalDate()).plusDays(1).toString())
        } else {
            f.put("at", start.toInstant().toString())
            // An end equal to or before the start becomes one hour after it: a 14:00 start with a
            // 13:00 end is sent as 14:00 to 15:00.
            f.put("end", (if (end.isAfter(start)) end else start.plusHours(1)).toInstant().toString())
        }
    }
}
