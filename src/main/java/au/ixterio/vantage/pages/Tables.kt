/*
 * Models a venue's table bookings and draws the pages that run them. The Tables object turns the
 * box's JSON into settings, bookings and opening hours, writes settings back as JSON, and works
 * out in the shop's zone where tables sit on the plan and what each table is doing at a given
 * moment. The network calls go through get, post and answer; when VANTAGE_TABLES_SAMPLE is set,
 * the same calls are served instead by the in-memory Sample object. The composables below open
 * their pages on PageStack through open and go, and each page reloads whenever its MutableState
 * round counter is bumped, which happens when a page it opened is closed. A day read records the
 * raw settings object in lastSettings, and save merges over that object, so a settings read must
 * come before a save for fields the app does not model to be sent back.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import java.time.Duration
import kotlin.math.ceil
import kotlin.math.max
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.getObj
import kotlinx.serialization.json.Json
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.s
import kotlin.math.min
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import au.ixterio.vantage.ui.Eyebrow
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.ui.DotWord
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PillButton
import kotlinx.coroutines.delay
import au.ixterio.vantage.ui.BigFigure
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import java.awt.Cursor
import au.ixterio.vantage.pages.Tables.Booking
import au.ixterio.vantage.pages.Tables.Spot
import au.ixterio.vantage.pages.Tables.Table
import au.ixterio.vantage.pages.Tables.clock
import au.ixterio.vantage.pages.Tables.date
import au.ixterio.vantage.pages.Tables.fmt
import au.ixterio.vantage.pages.Tables.sameDay
import au.ixterio.vantage.pages.Tables.start
import androidx.compose.foundation.layout.Spacer
import au.ixterio.vantage.ui.BHairline
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.alpha
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToLong
import au.ixterio.vantage.ui.B3Toggle
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Shape
import java.time.Instant
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle

/**
 * Tables and floor plan: plan the room, view the day, and seat parties.
 * Times are Melbourne wall-clock, read in Melbourne rather than the device zone.
 */
object Tables {
    /**
     * One loaded range of days. hours is keyed by lowercase three-letter day names ("sun" to
     * "sat"), and each day holds a list of spans of strings. open reads only the first span and
     * needs it to be exactly two "HH:MM" strings. hours is null when the payload has no hours
     * object.
     */
    class Day(val settings: Settings, val bookings: List<Booking>, val hours: Map<String, List<List<String>>>?)

    /**
     * If the zone rules for Melbourne cannot be loaded, the device zone is used instead. Every
     * helper below converts through this zone before it reads a date, a weekday or a clock time.
     */
    val zone = runCatching { ZoneId.of("Australia/Melbourne") }.getOrDefault(ZoneId.systemDefault())
    /**
     * The formatter locale. Weekday names, month names and am/pm come out in English whatever
     * locale the device uses.
     */
    private val en = Locale.ENGLISH

    /** Booking statuses that hold a table. */
    private val holding = setOf("confirmed", "awaiting_deposit", "seated")

    /**
     * The raw settings object from the latest network day read. It is set inside the parse lambda,
     * so any 200 JSON reply updates it, even when parsing fails afterwards. save writes json(st,
     * lastSettings), so keys the app does not model are sent back unchanged. While it is null,
     * save sends only the modelled keys.
     */
    private var lastSettings: JsonObject? = null

    /** Parse the settings object; lenient, missing pieces take defaults. */
    fun settings(o: JsonObject?): Settings {
        // Every getter below is called on a possibly null receiver, so a missing settings object
        // passes straight through. Each `?:` supplies a default when its field is missing:
        // bookings off, turnover 15, and deposit off at 1000 per person from a party of 6, payable
        // within 30 minutes.
        val s = o
        val on = s.bool("on") ?: false
        // Each element is cast to JsonObject, so a non-object entry throws. In a network read that
        // exception is caught by answer's runCatching around parse, and the call comes back as a
        // failure. A table with no seats gets 2, and it gets a grid cell only when an "at" object
        // is present, with col and row defaulting to 0.
        val tables = s.list("tables").map { v ->
            val t = v as JsonObject
            Table(
                t.str("id").orEmpty(), t.str("name").orEmpty(), t.int("seats") ?: 2,
                t.strings("joins"),
                t.o("at")?.let { Cell(it.int("col") ?: 0, it.int("row") ?: 0) },
                t.pos("pos"), t.str("shape"), t.int("rot"),
                t.dbl("w"), t.dbl("h"),
            )
        }
        // floor and plan stay null when their objects are absent, which lets placed and plan pick
        // their own defaults. When an object is present, each missing field defaults separately: 4
        // columns and 1 row, or 24 by 16 units.
        val floor = s.o("floor")?.let { Floor(it.int("cols") ?: 4, it.int("rows") ?: 1) }
        val plan = s.o("plan")?.let { Plan(it.dbl("w") ?: 24.0, it.dbl("h") ?: 16.0) }
        // A missing features key (or a non-array one) gives null, not an empty list. json then
        // writes no features key, so the features value copied from the merged-over object is
        // kept. A missing kind becomes "label"; a missing x or y becomes 0 and a missing w or h
        // becomes 1.
        val features = if (s?.get("features") is JsonArray) {
            s.list("features").map { v ->
                val f = v as JsonObject
                Feature(
                    f.str("id").orEmpty(), f.str("kind") ?: "label", f.str("label").orEmpty(),
                    f.dbl("x") ?: 0.0, f.dbl("y") ?: 0.0, f.dbl("w") ?: 1.0, f.dbl("h") ?: 1.0,
                )
            }
        } else null
        // A tier with no upTo has no size limit (see lengthFor). A tier with no minutes gets 90.
        val lengths = s.list("lengths").map { v ->
            val l = v as JsonObject
            Length(l.int("upTo"), l.int("minutes") ?: 90)
        }
        // dep may be null; each deposit field then falls back to its default on the line below.
        val dep = s.o("deposit")
        return Settings(
            on, tables, floor, plan, features, lengths,
            s.int("turnover") ?: 15,
            s.int("step"), s.int("leadMinutes"), s.int("daysAhead"),
            Deposit(dep.bool("on") ?: false, dep.int("perPerson") ?: 1000, dep.int("fromSize") ?: 6, dep.int("payWithinMinutes") ?: 30),
        )
    }

    /**
     * Reads an {x, y} object, with a missing coordinate taken as 0. A missing object gives null,
     * which later lets positions place the table from its grid cell.
     */
    private fun JsonObject.pos(k: String): Pos? = o(k)?.let { Pos(it.dbl("x") ?: 0.0, it.dbl("y") ?: 0.0) }

    /** Parse one booking from the day payload. */
    fun booking(o: JsonObject): Booking {
        val d = o.o("deposit")
        return Booking(
            o.str("id").orEmpty(), o.str("name").orEmpty(), o.int("size") ?: 1,
            o.str("at").orEmpty(), o.int("minutes") ?: 90, o.str("status").orEmpty(),
            o.strings("tables"), if (o["tableNames"] is JsonArray) o.strings("tableNames") else null,
            o.str("phoneEnd"), o.str("phone"), o.str("notes"), o.str("source"),
            d?.let { DepositInfo(it.dbl("amount"), it.str("paidAt"), it.str("payBy")) },
            o.str("seatedAt"),
        )
    }

    /**
     * Parses the whole day reply. It runs inside the parse lambda of get, so a cast failure here
     * turns into a failed Result instead of escaping to the page.
     */
    private fun day(o: JsonObject): Day {
        val s = settings(o.o("settings"))
        val bs = o.list("bookings").map { booking(it as JsonObject) }
        // Per day: a value that is not an array becomes an empty list; spans that are not arrays
        // are dropped; inside a span, non-primitive or JSON null entries are dropped. A span that
        // loses entries this way then fails open's size-2 check.
        val hours = o.o("hours")?.mapValues { (_, v) ->
            (v as? JsonArray)?.mapNotNull { span ->
                (span as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            } ?: emptyList()
        }
        return Day(s, bs, hours)
    }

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

    fun json(st: Settings, over: JsonObject?): JsonObject = buildJsonObject {
        // Start from the fields of over, if given; the fields written below replace them.
        over?.forEach { put(it.key, it.value) }
        put("on", st.on)
        // Each table always gets id, name, seats and joins. at, pos, shape and rot are written
        // only when set. w and h are written only as a pair, while settings() reads each one
        // separately.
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
                        if (t.w != null && t.h != null) { put("w", t.w); put("h", t.h) }
                    }
                )
            }
        })
        // A null floor, plan or features writes nothing, so any value copied from over stays in
        // the body. Only a non-null value here replaces it.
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
        // lengths is always written and replaces over's list. A null upTo is left out, and
        // settings() reads that back as a tier with no size limit.
        put("lengths", buildJsonArray {
            st.lengths.forEach { l ->
                add(buildJsonObject { l.upTo?.let { put("upTo", it) }; put("minutes", l.minutes) })
            }
        })
        put("turnover", st.turnover)
        // A null step, leadMinutes or daysAhead leaves over's value in place. One that is set
        // overwrites it.
        st.step?.let { put("step", it) }
        st.leadMinutes?.let { put("leadMinutes", it) }
        st.daysAhead?.let { put("daysAhead", it) }
        // The deposit object is always written with all four fields, so it replaces over's deposit
        // as a whole.
        put("deposit", buildJsonObject {
            put("on", st.deposit.on)
            put("perPerson", st.deposit.perPerson)
            put("fromSize", st.deposit.fromSize)
            put("payWithinMinutes", st.deposit.payWithinMinutes)
        })
    }

    // ── Time helpers ──────────────────────────────────────────────────────

    fun date(s: String?): ZonedDateTime? = BoxStore.date(s)?.withZoneSameInstant(zone)

    /**
     * The current moment on the shop's clock. Pages use it both for live views and as the starting
     * point of ranges.
     */
    fun now(): ZonedDateTime = ZonedDateTime.now(zone)

    /** An instant in ISO form, to the second. */
    fun iso(d: ZonedDateTime): String = d.toInstant().truncatedTo(ChronoUnit.SECONDS).toString()

    /** The day, in the shop's time. */
    fun ymd(d: ZonedDateTime): String = d.withZoneSameInstant(zone).toLocalDate().toString()

    /**
     * Midnight of the shop-zone date. atStartOfDay(zone) gives the first valid time of the day
     * when a daylight-saving gap falls at midnight.
     */
    fun startOfDay(d: ZonedDateTime): ZonedDateTime =
        d.withZoneSameInstant(zone).toLocalDate().atStartOfDay(zone)

    /**
     * Builds a new formatter on every call. The instant is converted to the shop zone first, so
     * the same instant prints the same wall-clock text on any device.
     */
    fun fmt(d: ZonedDateTime, pattern: String): String =
        d.withZoneSameInstant(zone).format(DateTimeFormatter.ofPattern(pattern, en))

    /**
     * For example, 13:05 shop time formats as "1:05PM" and comes back as "1:05pm".
     */
    fun clock(d: ZonedDateTime): String = fmt(d, "h:mma").lowercase()

    /**
     * Compares calendar dates in the shop zone, not elapsed time. 23:30 and 00:10 the next night
     * are forty minutes apart but give false.
     */
    fun sameDay(a: ZonedDateTime, b: ZonedDateTime): Boolean =
        a.withZoneSameInstant(zone).toLocalDate() == b.withZoneSameInstant(zone).toLocalDate()

    /** Today, tomorrow, or a date — how the day is spoken. */
    fun dayWords(d: ZonedDateTime, now: ZonedDateTime = now()): String = when {
        // Both checks compare shop-zone dates with now, so anything past tomorrow falls through to
        // the short weekday, day-number and short-month form.
        sameDay(d, now) -> "Today"
        sameDay(d, now.plusDays(1)) -> "Tomorrow"
        else -> fmt(d, "EEE d MMM")
    }

    /** The hours a shop keeps on that day, or null when they're not given. */
    fun open(day: ZonedDateTime, hours: Map<String, List<List<String>>>?): Pair<ZonedDateTime, ZonedDateTime>? {
        // Sunday comes first because DayOfWeek numbers Monday 1 to Sunday 7; value % 7 sends
        // Sunday to index 0 and the other days to 1 through 6.
        val days = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
        val d = day.withZoneSameInstant(zone)
        // Only the first span of the day counts, and it must hold exactly two strings. A missing
        // day, an empty list or a span of another size gives null.
        val span = hours?.get(days[d.dayOfWeek.value % 7])?.firstOrNull()?.takeIf { it.size == 2 }
            ?: return null
        // If either end fails to parse in openAt, the whole result is null rather than half a
        // range.
        return Pair(openAt(d, span[0]) ?: return null, openAt(d, span[1]) ?: return null)
    }

    /** When a booking starts, in the shop's time. */
    fun start(b: Booking): ZonedDateTime =
        date(b.at) ?: ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, zone)

    /**
     * The end is the start plus the booking's own minutes. A booking whose at does not parse
     * therefore ends shortly after the 1970 fallback that start uses.
     */
    fun end(b: Booking): ZonedDateTime = start(b).plusMinutes(b.minutes.toLong())


    /**
     * Decides one table's state at whenAt. Only bookings that list this table and hold it
     * (confirmed, awaiting_deposit, seated) count; finished, cancelled and other statuses are
     * ignored.
     */
    fun spot(t: Table, whenAt: ZonedDateTime, bookings: List<Booking>, live: Boolean): Spot {
        val mine = bookings.filter { t.id in it.tables && it.status in holding }
        // The current booking is the first in list order that has started by whenAt and not yet
        // ended. In live mode a seated party also counts after its end time, so a table whose
        // party stays on still shows as seated.
        mine.firstOrNull { !start(it).isAfter(whenAt) && (whenAt.isBefore(end(it)) || (live && it.status == "seated")) }?.let {
            // The checks go in order: seated, then deposit owing, then late. Late applies only
            // live and only when whenAt is strictly more than 10 minutes after the start. For a
            // 18:00 confirmed booking, 18:10 gives Booked and 18:11 gives Late.
            return when {
                it.status == "seated" -> Spot.Seated(it)
                it.status == "awaiting_deposit" -> Spot.DepositOwing(it)
                live && whenAt.isAfter(start(it).plusMinutes(10)) -> Spot.Late(it)
                else -> Spot.Booked(it)
            }
        }
        // With nothing current, the earliest holding booking that starts within the next 3600
        // seconds, inclusive, gives Soon. At 17:00, bookings at 17:45 and 18:00 give Soon for
        // 17:45; a lone booking at 18:01 leaves the table Free.
        mine.filter { start(it).isAfter(whenAt) && Duration.between(whenAt, start(it)).seconds <= 3600 }
            .minByOrNull { start(it) }?.let { return Spot.Soon(it) }
        return Spot.Free
    }

    // ── Settings parsing & layout derivations ──

    fun placed(st: Settings): Pair<Floor, Map<Cell, Table>> {
        // With no saved floor, the grid is 4 columns with enough rows for the tables, and at least
        // 1 row. For example, 9 tables give ceil(9/4) = 3 rows.
        var floor = st.floor ?: Floor(4, max(1, ceil(max(1, st.tables.size) / 4.0).toInt()))
        val at  = mutableMapOf<Cell, Table>()
        for (t in st.tables) {
            val c = t.at
            // A table keeps its saved cell only when the cell lies below the column and row counts
            // and no earlier table has taken it. Later tables that claim the same cell are placed
            // as if they had none.
            if (c != null && c.col < floor.cols && c.row < floor.rows && at[c] == null) at[c] = t
        }
        val free = mutableListOf<Cell>()
        // Free cells are listed row by row, left to right, so unplaced tables fill the grid in
        // reading order.
        for (r in 0 until floor.rows) for (c in 0 until floor.cols) if (at[Cell(c, r)] == null) free.add(Cell(c, r))
        // Each table not yet placed (matched by id) takes the first free cell. When the cells run
        // out, a new row is added. On a 2 by 1 floor, three unplaced tables take (0,0), (1,0) and
        // then (0,1) in a new second row.
        for (t in st.tables) {
            if (at.values.none { it.id == t.id }) {
                if (free.isEmpty()) {
                    floor = floor.copy(rows = floor.rows + 1)
                    for (c in 0 until floor.cols) free.add(Cell(c, floor.rows - 1))
                }
                at[free.removeAt(0)] = t
            }
        }
        return floor to at
    }

    /**
     * Tiers are checked in list order: the first whose upTo is null or at least the party size
     * wins. With (2,60), (4,90), (null,120), a party of 3 gets 90 and a party of 7 gets 120. When
     * every tier has a limit and the party is larger, the last tier's minutes apply. With no tiers
     * at all, 90 applies.
     */
    fun lengthFor(st: Settings, size: Int): Int =
        st.lengths.firstOrNull { it.upTo == null || size <= it.upTo }?.minutes
            ?: (st.lengths.lastOrNull()?.minutes ?: 90)

    /**
     * Amounts are held in cents, so 6000.0 is passed to BoxStore.money as 60.0. A null amount
     * shows as zero.
     */
    fun money(cents: Double?): String = BoxStore.money((cents ?: 0.0) / 100.0)

    /**
     * A +61 number becomes its local form with a leading 0. Ten digits are then grouped 4-3-3, so
     * "+61412345678" reads "0412 345 678". Anything else comes back as it was given.
     */
    fun spokenNumber(e164: String): String {
        val d = if (e164.startsWith("+61")) "0" + e164.drop(3) else e164
        return if (d.length == 10 && d.all { it.isDigit() }) "${d.take(4)} ${d.substring(4,7)} ${d.substring(7)}" else e164
    }

    /**
     * Gives each known status its wording and colour. An unknown status shows itself with the
     * first letter capitalised, in the muted ink3 colour; for example "pending" becomes "Pending".
     */
    fun statusWords(s: String): Pair<String, Color> = when (s) {
        "awaiting_deposit" -> "Waiting for deposit" to Look.warn
        "seated" -> "Seated" to Look.good
        "confirmed" -> "Booked" to Look.accent2
        "finished" -> "Finished" to Look.ink3
        "released" -> "Deposit not paid" to Look.ink3
        "cancelled" -> "Cancelled" to Look.ink3
        "no_show" -> "No-show" to Look.bad
        else -> s.replaceFirstChar { it.uppercase(Locale.ROOT) } to Look.ink3
    }

    /**
     * Without names from the box, each table id loses its first character, so ids "t10" and "t11"
     * show as "10 + 11".
     */
    fun tableNames(b: Booking): String =
        (b.tableNames ?: b.tables.map { it.drop(1) }).joinToString(" + ")

    /**
     * The room size used when settings carry no plan, in the same units as table sizes and
     * positions.
     */
    fun plan(st: Settings): Plan = st.plan ?: Plan(24.0, 16.0)

    /**
     * Without a saved shape, seats decide it: 2 or fewer give round, 3 or 4 give square, more give
     * long.
     */
    fun shape(t: Table): String =
        t.shape ?: if (t.seats <= 2) "round" else if (t.seats <= 4) "square" else "long"

    /**
     * The table's footprint in plan units. A saved w and h are used only when both are present;
     * otherwise the shape and seat count pick a size. For example, a long table for 8 is max(4.4,
     * 6.8) = 6.8 by 2.4, and a long table for 4 is 4.4 by 2.4.
     */
    fun size(t: Table): Pair<Double, Double> {
        var w: Double
        var h: Double
        if (t.w != null && t.h != null) {
            w = t.w
            h = t.h
        } else when (shape(t)) {
            "round" -> {
                val d = if (t.seats <= 2) 2.4 else if (t.seats <= 4) 3.0 else 3.8
                w = d
                h = d
            }
            "long" -> {
                w = max(4.4, t.seats * 0.85)
                h = 2.4
            }
            else -> {
                val d = if (t.seats <= 2) 2.4 else if (t.seats <= 4) 3.0 else 3.6
                w = d
                h = d
            }
        }
        // A quarter turn swaps the footprint.
        if (t.rot == 90) {
            // Only a rotation of exactly 90 swaps the sides. Any other rot value leaves the
            // footprint as computed.
            val x = w
            w = h
            h = x
        }
        return w to h
    }

    /**
     * Gives the centre of each table in plan units. Grid-placed tables are spread over the room
     * first, then any saved pos replaces the grid-derived point.
     */
    fun positions(st: Settings): Map<String, Pos> {
        val p = plan(st)
        val out = mutableMapOf<String, Pos>()
        val (fl, map) = placed(st)
        // Grid cells become the centre of their share of the plan, snapped to half units.
        for ((cell, t) in map) {
            // Each cell's centre is scaled to the plan and snapped to half units. On a 24-wide
            // plan with 4 columns, column 1 gives 1.5 × 6 = 9.0. On a 16-high plan with 3 rows,
            // row 0 gives 2.667, doubled to 5.33, rounded to 5, halved to 2.5.
            out[t.id] = Pos(((cell.col + 0.5) * p.w / fl.cols * 2).roundHalfEven() / 2,
                ((cell.row + 0.5) * p.h / fl.rows * 2).roundHalfEven() / 2)
        }
        // A saved position wins even when the table also has a grid cell.
        for (t in st.tables) t.pos?.let { out[t.id] = it }
        return out
    }

    /**
     * Uses Math.round, so 2.5 becomes 3.0 and -2.5 becomes -2.0.
     */
    private fun Double.roundHalfEven(): Double = Math.round(this).toDouble()

    /**
     * Returns a copy of the settings with every table moved to a standard arrangement, and rot
     * reset to 0 on each moved table.
     */
    fun walkwayLayout(st: Settings): Settings {
        // Spreads the tables evenly down one column at x.
        fun column(list: List<Table>, x: Double, top: Double, bottom: Double): Map<String, Pos> {
            // A single table gets a step of 0 and sits at top. Four tables between 3 and 14.5 are
            // 3.833 apart: 3, 6.83, 10.67, 14.5.
            val step = if (list.size > 1) (bottom - top) / (list.size - 1) else 0.0
            val out = mutableMapOf<String, Pos>()
            list.forEachIndexed { i, t -> out[t.id] = Pos(x, top + i * step) }
            return out
        }

        val p = plan(st)
        // The three seat groups (up to 2, 3 to 4, more than 4) cover every seat count, so every
        // table receives a position.
        val small = st.tables.filter { it.seats <= 2 }
        val mid = st.tables.filter { it.seats in 3..4 }
        val big = st.tables.filter { it.seats > 4 }
        val pos = mutableMapOf<String, Pos>()
        // Two-seaters go in one column 3 units from the left edge. Mid-size tables are split
        // between two columns at 55% and 78% of the width, and the first column takes the extra
        // table when the count is odd. On a 24-wide plan these columns sit at x 13 and x 19.
        column(small, 3.0, 3.0, p.h - 1.5).forEach { (k, v) -> pos.putIfAbsent(k, v) }
        val half = (mid.size + 1) / 2
        column(mid.take(half), Math.round(p.w * 0.55).toDouble(), 3.5, p.h - 1.5).forEach { (k, v) -> pos.putIfAbsent(k, v) }
        column(mid.drop(half), Math.round(p.w * 0.78).toDouble(), 3.5, p.h - 1.5).forEach { (k, v) -> pos.putIfAbsent(k, v) }
        // Large tables go along the top at y 2, 7 units apart, starting at a third of the width (x
        // 8 on a 24-wide plan).
        big.forEachIndexed { i, t -> pos[t.id] = Pos(Math.round(p.w * 0.33 + i * 7).toDouble(), 2.0) }
        return st.copy(tables = st.tables.map { t -> pos[t.id]?.let { t.copy(pos = it, rot = 0) } ?: t })
    }

/// Reservations against /cafe/bookings: day (the bookings and settings for a
/// range of days), detail (one booking plus its history) and times (the
/// bookable instants for a party size on a day). `Sample` serves the same
/// shapes from bundled data.

    class Detail(val booking: Booking, val history: List<Event>)
    /// One line of a booking's history: when it happened, who did it, and the
    /// fields as they were afterwards.
    class Event(val whenAt: String, val who: String?, val after: JsonObject?)
    /**
     * The reply to a times search. minutes is the length each slot is held, and deposit is the
     * amount in cents when the party must pay one. why explains an empty list; TimeChips
     * recognises "closed that day", "bookings are off" and reasons starting with "no table".
     */
    class Times(val times: List<FreeTime>, val minutes: Int?, val deposit: Double?, val why: String?)
    /// One bookable instant and the tables that are free at it.
    class FreeTime(val at: String, val time: String, val tables: List<String>)

    /// A spot feature word → its display word ("counter"→"Counter"); any other
    /// word gets its first letter capitalised.
    fun featureWords(kind: String): String = mapOf(
        "counter" to "Counter", "kitchen" to "Kitchen", "entrance" to "Entrance",
        "window" to "Window", "wall" to "Wall", "bar" to "Bar", "label" to "Label",
    )[kind] ?: kind.replaceFirstChar { it.uppercase() }

    /**
     * days counts whole shop days from midnight of d. In sample mode the reply comes from Sample
     * and lastSettings is left unchanged.
     */
    suspend fun day(d: ZonedDateTime, days: Int = 1): Result<Day> {
        if (Sample.on) return Result.success(Sample.day(d, days))
        // Query from midnight so the whole selected day is covered.
        val from = startOfDay(d)
        val to = from.plusDays(days.toLong())
        // iso gives UTC instants such as 2000-01-01T13:00:00Z, and their colons are
        // percent-encoded for the query string.
        val q = "from=${iso(from)}&to=${iso(to)}".replace(":", "%3A")
        // lastSettings is recorded before day(o) parses the reply, so it changes even when the
        // rest of the parse fails.
        return get("/cafe/bookings?$q") { o -> lastSettings = o.o("settings"); day(o) }
    }

    /**
     * In sample mode an unknown id gives a failure with "No such booking.", not a null value.
     */
    suspend fun detail(id: String): Result<Detail> {
        if (Sample.on) return Sample.detail(id)?.let { Result.success(it) } ?: Result.failure(Exception("No such booking."))
        return get("/cafe/bookings/$id") { o ->
            val b = booking(o.o("booking")!!)
            val hist = o.list("history").map { h -> Event(h.str("when") ?: "", h.str("who"), h.o("after")) }
            Detail(b, hist)
        }
    }

    // `tables`, when given, narrows the search to those tables.
    suspend fun times(size: Int, day: ZonedDateTime, tables: List<String>? = null): Result<Times> {
        // In sample mode the result comes from Sample.times, which works out free slots locally
        // from the in-memory bookings.
        if (Sample.on) return Result.success(Sample.times(size, day, tables))
        // The date is sent as the shop-zone calendar day, not an instant, together with a fixed
        // limit of 500 times.
        val body = buildJsonObject {
            put("size", size); put("date", ymd(day)); put("limit", 500)
            // Without tables, no "tables" key is sent at all, so the search is not narrowed.
            tables?.let { put("tables", buildJsonArray { it.forEach { t -> add(t) } }) }
        }
        return post("/cafe/bookings/times", body) { o ->
            Times(o.list("times").map { x ->
                FreeTime(x.str("at") ?: "", x.str("time") ?: "", x.strings("tables"))
            }, o.int_("minutes"), o.dbl("deposit"), o.str("why"))
        }
    }

/**
 * Bookings for the tables page. Served from [Sample] when sample mode is on, and from the box
 * otherwise.
 */



    /**
     * Books a party. A blank phone or notes is left out of the body.
     */
    suspend fun book(
        name: String,
        phone: String?,
        size: Int,
        at: String,
        notes: String?,
        tables: List<String>?,
    ): Result<Booking> {
        // Sample mode adds the booking to the in-memory list at once and cannot fail.
        if (Sample.on) return Result.success(Sample.book(name, size, at, notes, tables))

        val body = buildJsonObject {
            put("name", name)
            put("size", size)
            put("at", at)
            // The null-or-empty check drops "" as well as null, so the page's empty phone and
            // notes fields send nothing.
            if (!phone.isNullOrEmpty()) put("phone", phone)
            if (!notes.isNullOrEmpty()) put("notes", notes)
            // A null table list leaves the key out; a given list is sent as a JSON array of ids.
            tables?.let { put("tables", buildJsonArray { it.forEach { table -> add(table) } }) }
        }
        // the booking comes back nested under `booking`, not flat on the response
        return post("/cafe/bookings", body) { booking(o(it, "booking")!!) }
    }

    /**
     * Seats a party without notice. In sample mode this fails when no table is free.
     */
    suspend fun walkIn(size: Int, name: String?, tables: List<String>?): Result<Booking> {
        // In sample mode a null from Sample.walkIn means no table with enough seats is free right
        // now, and it becomes a failure naming the party size.
        if (Sample.on)
            return Sample.walkIn(size, tables)?.let(Result.Companion::success)
                ?: Result.failure(java.lang.Exception("No table is free for $size right now."))

        val body = buildJsonObject {
            put("size", size)
            // An empty or missing name leaves the key out.
            if (!name.isNullOrEmpty()) put("name", name)
            tables?.let { put("tables", buildJsonArray { it.forEach { table -> add(table) } }) }
        }
        return post("/cafe/bookings/walk-in", body) { booking(o(it, "booking")!!) }
    }

    /** Posts [action] for the booking. Returns the error message, or null on success. */
    suspend fun tap(id: String, action: String): String? {
        // Sample mode updates the status locally and reports success, even for an action or id it
        // does not recognise.
        if (Sample.on) { Sample.tap(id, action); return null }

        // The reply body is parsed to Unit and dropped; only a failure's message is returned.
        return post("/cafe/bookings/$id/$action", JsonObject(emptyMap())) {}.exceptionOrNull()?.message
    }

    /**
     * Moves the booking to [at]. Returns the error message, or null on success.
     */
    suspend fun move(id: String, at: String): String? {
        // Sample mode only replaces the start time; the booking keeps its length and tables.
        if (Sample.on) { Sample.move(id, at); return null }

        val body = buildJsonObject { put("at", at) }
        return post("/cafe/bookings/$id/move", body) {}.exceptionOrNull()?.message
    }

    /**
     * Saves [st] merged over the last settings read. Returns the error message, or null on success.
     */
    suspend fun save(st: Settings): String? {
        // Sample mode replaces Sample.settings, so later sample reads return the saved settings.
        if (Sample.on) { Sample.settings = st; return null }

        // Merging over lastSettings sends back the keys the app does not model as they were last
        // read.
        val body = json(st, lastSettings)
        return post("/cafe/bookings/settings", body) {}.exceptionOrNull()?.message
    }

    /** Saves [st] for a page: [ok] gets the settings as saved, [err] what went wrong. */
    fun save(scope: CoroutineScope, st: Settings, ok: (Settings) -> Unit, err: (Throwable) -> Unit) {
        // Runs in the caller's scope. ok receives the same settings object that was passed in;
        // they are not read back from the box.
        scope.launch {
            val problem = save(st)
            if (problem == null) ok(st) else err(Exception(problem))
        }
    }

    // Any failure, parsing included, is reported as the box being unreachable.
    private suspend fun <T> get(path: String, parse: (JsonObject) -> T): Result<T> {
        return try {
            // A null reply means there is no box connection, which gets its own message.
            // Exceptions from the call go to the catch below.
            val got = BoxClient.get(path, 12L)
                ?: return Result.failure(Exception("This device is not connected to a box."))
            // The reply pair holds the status code first and the body bytes second.
            answer(got.first.toInt(), got.second, parse)
        } catch (e: Exception) {
            Result.failure(Exception("Can't reach your box. Check Tailscale is on."))
        }
    }


    /** Posts [body] to the box and turns its reply into a result. A missing connection or a
     *  failed call comes back as a failure with a message to show. */
    private suspend fun <T> post(path: String, body: JsonObject, parse: (JsonObject) -> T): Result<T> = try {
        // A null from BoxClient.post falls through the `?:` to the no-connection failure;
        // otherwise the code and bytes go to answer.
        BoxClient.post(path, body, 15)?.let { (code, data) -> answer(code, data, parse) }
            ?: Result.failure(Exception("This device is not connected to a box."))
    } catch (e: Exception) {
        // Any exception from the call is reported as the box being unreachable.
        Result.failure(Exception("Can't reach your box. Check Tailscale, then try again."))
    }

    /** A parsed value for a 200 reply that parses; otherwise a failure whose message comes from
     *  the status code or the box's error code. */
    private fun <T> answer(code: Int, data: ByteArray, parse: (JsonObject) -> T): Result<T> {
        // A body that does not parse, or that getObj rejects, becomes null. The error branch below
        // still reads the raw bytes.
        val body = runCatching { getObj(Json.parseToJsonElement(String(data))) }.getOrNull()
        // Success needs a 200, a JSON object and a non-null parse result. Callers that pass {}
        // return Unit, which counts as a value, so for them a 200 with an object body is enough.
        if (code == 200 && body != null) {
            val value = runCatching { parse(body) }.getOrNull()
            if (value != null) return Result.success(value)
        }
        // The box's error code is read from the same raw bytes through BoxClient.code.
        val err = BoxClient.code(data)
        return Result.failure(
            when {
                // The cases are checked in order: 404 with no-cafe first, then any 403. Any other
                // error code outside the listed four is shown as itself, capitalised and followed
                // by a period, so "too-late" reads "Too-late.". cafe-unreachable gets a retry
                // message. Everything else, including a 200 whose body did not parse, falls to the
                // last message.
                code == 404 && err == "no-cafe" ->
                    Exception("This box has no caf\u00e9.")
                code == 403 ->
                    Exception("Only the owner or a manager can change this.")
                err != null && err !in listOf("cafe-unreachable", "cafe-refused", "not-found", "bad-request") ->
                    Exception("${err.replaceFirstChar { it.uppercase() }}.")
                err == "cafe-unreachable" ->
                    Exception("The caf\u00e9 is not answering. Trying again.")
                else ->
                    Exception("Your box did not answer. Try again.")
            },
        )
    }

    /** "HH:MM" on the date of [local], in the venue's zone, or null when it does not parse. */
    private fun openAt(local: ZonedDateTime, hm: String): ZonedDateTime? {
        // Parts that are not numbers are dropped, so "9:3x" gives one part and a null result.
        // Out-of-range values such as "24:00" throw in atTime, and runCatching turns that into
        // null.
        val parts = hm.split(":").mapNotNull { it.toIntOrNull() }
        return if (parts.size == 2) runCatching { local.toLocalDate().atTime(parts[0], parts[1]).atZone(zone) }.getOrNull() else null
    }

    /** Spreads the tables evenly down a column at [x] between [top] and [bottom], rounded to
     *  half units. */
    private fun walkwayColumn(list: List<Table>, x: Double, top: Double, bottom: Double): Map<String, Pos> {
        // Splits the span between top and bottom into equal bands and centres one table in each,
        // snapped to half units. Three tables from 2 to 14 have a gap of 4 and sit at 4, 8 and 12.
        if (list.isEmpty()) return emptyMap()
        val gap = (bottom - top) / list.size
        return list.mapIndexed { i, t ->
            t.id to Pos(x, Math.round((top + gap * (i + 0.5)) * 2) / 2.0)
        }.toMap()
    }

    /** A booking as the caf\u00e9 reports it. */
    data class Booking(
        val id: String,
        val name: String,
        val size: Int,
        val at: String,
        val minutes: Int,
        val status: String,
        val tables: List<String>,
        val tableNames: List<String>? = null,
        val phoneEnd: String? = null,
        val phone: String? = null,
        val notes: String? = null,
        val source: String? = null,
        val deposit: DepositInfo? = null,
        val seatedAt: String? = null,
    )

    /**
     * amount is in cents, as money() expects. A null paidAt is shown as unpaid, and payBy is an
     * instant string read through date().
     */
    data class DepositInfo(
        val amount: Double?, val paidAt: String? = null, val payBy: String? = null,
    )

    /**
     * The room size in plan units. FloorPlanBody draws one unit as u dp.
     */
    data class Plan(val w: Double, val h: Double)

    /**
     * The size of the placement grid that placed() fills with tables.
     */
    data class Floor(val cols: Int, val rows: Int)

    /**
     * x and y are the top-left corner, unlike a table's pos, which is its centre; dragModifier and
     * the resize grips treat the two differently.
     */
    data class Feature(
        val id: String, val kind: String, val label: String,
        val x: Double, val y: Double, val w: Double, val h: Double,
    )

    /**
     * A grid cell, counted from 0 along columns and rows.
     */
    data class Cell(val col: Int, val row: Int)

    /**
     * A point in plan units. For a table it is the centre of its footprint.
     */
    data class Pos(val x: Double, val y: Double)

    /**
     * upTo is the largest party size the tier covers, inclusive; null means no limit.
     */
    data class Length(val upTo: Int?, val minutes: Int)

    /**
     * perPerson is in cents; the setup page shows it divided by 100 as dollars. fromSize is the
     * smallest party that pays.
     */
    data class Deposit(
        val on: Boolean,
        val perPerson: Int,
        val fromSize: Int,
        val payWithinMinutes: Int,
    )


// This file is an excerpt of the Tables object. It holds the nested day, detail,
// free-time and times holders, and the Sample object with its fixed demo tables,
// bookings and opening hours, plus the logic that lists free slots for a party.
// Used here, declared in other parts:
//   fun now(): ZonedDateTime
//   fun iso(d: ZonedDateTime): String
//   fun startOfDay(d: ZonedDateTime): ZonedDateTime
//   fun fmt(d: ZonedDateTime, pattern: String): String
//   fun open(day: ZonedDateTime, hours: Map<String, List<List<String>>>?): Pair<ZonedDateTime, ZonedDateTime>?
//   val holding: Set<String>
//   fun start(b: Booking): ZonedDateTime
//   fun end(b: Booking): ZonedDateTime
//   fun lengthFor(st: Settings, size: Int): Int
//   class Booking
//   class Event
//   class Feature
//   class Length
//   class Plan
//   class Pos
//   class Settings
//   class Table
//   class Deposit


    /** In-memory sample floor plan, bookings and opening hours. */
    object Sample {
        // Switched on by setting VANTAGE_TABLES_SAMPLE.
        val on = System.getenv("VANTAGE_TABLES_SAMPLE") != null

        /**
         * Sample table ids are "t" followed by the number, and the name is the number itself.
         * joins are mapped to ids the same way. Each table gets an explicit position and no grid
         * cell.
         */
        private fun createTable(n: Int, seats: Int, x: Double, y: Double, shape: String, rot: Int = 0, joins: List<Int> = emptyList()) =
            Table("t$n", "$n", seats, joins.map { "t$it" }, null, Pos(x, y), shape, rot)

        /**
         * The sample room is 24 by 16 with 12 tables. Its length tiers are 60 minutes up to 2, 90
         * up to 4 and 120 above. Deposits are on, at 1000 cents per person from parties of 6.
         */
        var settings: Settings = Settings(
            on = true,
            tables = listOf(
                createTable(1, 2, 3.0, 3.5, "round", joins = listOf(2)),
                createTable(2, 2, 3.0, 6.5, "round"),
                createTable(3, 2, 3.0, 9.5, "round", joins = listOf(4)),
                createTable(4, 2, 3.0, 12.5, "round"),
                createTable(5, 4, 12.5, 5.5, "square", joins = listOf(6)),
                createTable(6, 4, 12.5, 9.0, "square", joins = listOf(7)),
                createTable(7, 4, 12.5, 12.5, "square"),
                createTable(8, 4, 18.0, 5.5, "square", joins = listOf(10)),
                createTable(10, 4, 18.0, 9.0, "square", joins = listOf(11)),
                createTable(11, 4, 18.0, 12.5, "square"),
                createTable(9, 6, 22.0, 9.5, "long", rot = 90),
                createTable(12, 8, 8.5, 2.0, "long"),
            ),
            plan = Plan(24.0, 16.0),
            features = listOf(
                Feature("f1", "window", "Window", 0.0, 1.5, 0.6, 13.0),
                Feature("f2", "counter", "Counter", 14.0, 0.5, 9.5, 2.0),
                Feature("f3", "entrance", "Entrance", 6.0, 15.2, 4.0, 0.8),
            ),
            lengths = listOf(Length(2, 60), Length(4, 90), Length(null, 120)),
            turnover = 15,
            deposit = Deposit(true, perPerson = 1000, fromSize = 6, payWithinMinutes = 30),
        )

        /**
         * Taken once, when Sample is first used. Every sample booking time is an offset from this
         * moment, so the demo floor looks the same relative to the time the app started.
         */
        private val start = now()
        /**
         * The mutable store behind every sample call: book and walkIn append to it, and tap and
         * move replace entries.
         */
        var bookings: MutableList<Booking> = run {
            // A local shorthand that fills in the default phone so the list below stays short.
            fun booking(
                id: String,
                name: String,
                size: Int,
                offsetMin: Long,
                status: String,
                assigned: List<String>,
                note: String? = null,
                deposit: Double? = null,
                phone: String? = "+61491570156"
            ) = sampleBooking(id, name, size, offsetMin, status, assigned, note, deposit, phone)

            // Offsets are in minutes from start: negative ones have already begun, and 24 * 60 + n
            // lands n minutes past the same clock time tomorrow.
            mutableListOf(
                booking("B1001", "Sam Lee", 2, -40, "seated", listOf("t1")),
                booking("B1002", "Walk-in", 4, -25, "seated", listOf("t5"), phone = null),
                booking("B1003", "Priya Nair", 6, -15, "seated", listOf("t9"), note = "Birthday, a candle on the dessert", deposit = 6000.0),
                booking("B1004", "Tom Baker", 2, -14, "confirmed", listOf("t3")),
                booking("B1005", "Mia Wong", 4, 35, "confirmed", listOf("t6")),
                booking("B1006", "Omar Haddad", 8, 50, "awaiting_deposit", listOf("t12"), deposit = 8000.0),
                booking("B1007", "Lena Fischer", 2, 95, "confirmed", listOf("t2"), note = "Window seat if possible"),
                booking("B1008", "Ben Ito", 10, 140, "confirmed", listOf("t10", "t11"), note = "Work dinner", deposit = 10000.0),
                booking("B1009", "Ava Stone", 4, 24 * 60 + 30, "confirmed", listOf("t7")),
                booking("B1010", "Jo Park", 3, 24 * 60 + 120, "confirmed", listOf("t8")),
            )
        }

        // Everyone open every day, so the test times don't depend on the date.
        private val hours = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
            .associateWith { listOf(listOf("11:00", "22:00")) }

        /**
         * Keeps bookings that start from midnight of d's shop date up to, but not including,
         * midnight days later, sorted by start. It always returns the fixed sample hours.
         */
        fun day(d: ZonedDateTime, days: Int): Day {
            val from = startOfDay(d)
            val to = from.plusDays(days.toLong())
            val day = bookings
                .filter { !start(it).isBefore(from) && start(it).isBefore(to) }
                .sortedBy { start(it) }
            return Day(settings, day, hours)
        }

        /**
         * Sample bookings have no history, so the detail page shows none for them.
         */
        fun detail(id: String): Detail? {
            val b = bookings.find { it.id == id } ?: return null
            return Detail(booking = b, history = emptyList())
        }

        /**
         * Lists start times on the given day in 15-minute steps, from the later of opening time
         * and 30 minutes from now, keeping only times where a whole hold fits before closing.
         */
        fun times(size: Int, day: ZonedDateTime, tables: List<String>?): Times {
            val (openAt, close) = open(day, hours) ?: return Times(emptyList(), null, null, "closed that day")

            val length = lengthFor(settings, size)
            // Sample slots use a fixed 15-minute step, which is also the padding around each
            // booking in the overlap check below.
            val step = 15
            val slots = mutableListOf<FreeTime>()
            // The earliest bookable time is 30 minutes from now, so a day in the past yields no
            // slots.
            val floor = now().plusMinutes(30)
            var t = maxOf(openAt, floor)
            t = t.truncatedTo(ChronoUnit.MINUTES)
            // round up to the next 15-min mark
            t = t.plusMinutes(((step - t.minute % step) % step).toLong())
            // A slot is offered only if the hold ends no later than closing. A 120-minute hold
            // with a 22:00 close has its last start at 20:00.
            while (!t.plusMinutes(length.toLong()).isAfter(close)) {
                // A given table list is tried as a single group. Otherwise single tables that seat
                // the party are tried, smallest first; joined tables are not combined here.
                val options = if (tables != null) listOf(tables) else
                    settings.tables.filter { it.seats >= size }.sortedBy { it.seats }.map { listOf(it.id) }
                // A group is free when no holding booking on its tables overlaps the slot padded
                // by 15 minutes on both sides. With a booking from 18:00 to 19:30 and a 90-minute
                // hold, 16:15 and 19:45 are free, while 16:30 and 19:30 are not.
                val free = options.firstOrNull { ids ->
                    bookings.none { b: Booking ->
                        holding.contains(b.status)
                            && b.tables.any { ids.contains(it) }
                            && start(b).isBefore(t.plusMinutes((length + step).toLong()))
                            && t.isBefore(end(b).plusMinutes(step.toLong()))
                    }
                }
                // at is a UTC instant string, while time is the 24-hour shop clock such as
                // "19:45".
                if (free != null) slots.add(FreeTime(iso(t), fmt(t, "HH:mm"), free))
                t = t.plusMinutes(step.toLong())
            }
            // The deposit is the party size times the per-person amount in cents, so 8 guests at
            // 1000 give 8000. It is null when deposits are off or the party is smaller than
            // fromSize.
            return Times(
                times = slots,
                minutes = length,
                deposit = if (settings.deposit.on && size >= settings.deposit.fromSize)
                    (size * settings.deposit.perPerson).toDouble() else null,
                why = if (slots.isEmpty()) "nothing free that day" else null,
            )
        }

        /**
         * Builds a sample booking at start plus mins, held 60, 90 or 120 minutes by party size.
         * Table names drop the first character of each id, and phoneEnd is the last three
         * characters of the phone. Source is "phone" when there is a phone, else "walk-in". A
         * deposit counts as paid at start unless the status is awaiting_deposit, and seated
         * bookings are seated at their start time.
         */
        private fun sampleBooking(            id: String, name: String, size: Int, mins: Long, status: String,
            tables: List<String>, notes: String? = null, deposit: Double? = null, phone: String? = "+61491570156"
        ): Booking {
            val at = start.plusMinutes(mins)
            return Booking(
                id, name, size, iso(at),
                if (size <= 2) 60 else if (size <= 4) 90 else 120,
                status, tables,
                tables.map { it.drop(1) }, phone?.takeLast(3), phone,
                notes, if (phone != null) "phone" else "walk-in",
                deposit?.let { DepositInfo(it, if (status == "awaiting_deposit") null else iso(start)) },
                if (status == "seated") iso(at) else null,
            )
        }

        /**
         * The id counts on from 1001 by list size, so with the ten starting bookings the first new
         * one is B1011. With no tables given, the first table in settings order that seats the
         * party is used, or "t1" when none does. The new booking is confirmed, with no deposit
         * check.
         */
        fun book(name: String, size: Int, at: String, notes: String?, tables: List<String>?) = Booking(
                "B${1001 + bookings.size}", name, size, at, lengthFor(settings, size), "confirmed",
                tables?.let { it } ?: listOf(settings.tables.firstOrNull { it.seats >= size }?.id ?: "t1"),
                notes = notes, source = "staff",
            ).also { bookings.add(it) }

        /**
         * A given table is used as it is, without checking whether it is free. Otherwise the
         * smallest table that seats the party and is Free right now, judged live, is chosen. A
         * null return means none fits.
         */
        fun walkIn(size: Int, tables: List<String>?): Booking? {
            val n = now(); val t = tables?.firstOrNull() ?: settings.tables
                .filter { it.seats >= size }.sortedBy { it.seats }.firstOrNull { spot(it, n, bookings, true) is Spot.Free }?.id ?: return null
            return Booking(
                "B${1001 + bookings.size}", "Walk-in", size, iso(n), lengthFor(settings, size), "seated",
                listOf(t), source = "walk-in", seatedAt = iso(n),
            ).also { bookings.add(it) }
        }

        /**
         * Maps the action verbs used by BookingPage onto statuses. An unknown id or verb changes
         * nothing.
         */
        fun tap(id: String, action: String) {
            val i = bookings.indexOfFirst { it.id == id }; if (i < 0) return
            val st = mapOf("seat" to "seated", "finish" to "finished", "no-show" to "no_show", "cancel" to "cancelled")[action] ?: return
            bookings[i] = bookings[i].copy(status = st)
        }

        /** Moves a booking to a new time. */
        fun move(id: String, at: String) {
            // Replaces only the start time. An unknown id changes nothing.
            val i = bookings.indexOfFirst { it.id == id }
            if (i >= 0) bookings[i] = bookings[i].copy(at = at)
        }
    }


    /** The occupancy state of a table at a moment in time. */
    sealed class Spot(val booking: Booking?) {
        /**
         * A single shared instance, so callers can test for it with ==. Every other state carries
         * the booking behind it.
         */
        object Free : Spot(null)
        class Seated(b: Booking) : Spot(b)
        class Soon(b: Booking) : Spot(b)
        class Booked(b: Booking) : Spot(b)
        class Late(b: Booking) : Spot(b)
        class DepositOwing(b: Booking) : Spot(b)
    }

    /** Table booking configuration. */
    data class Settings(
        val on: Boolean,
        val tables: List<Table>,
        val floor: Floor? = null,
        val plan: Plan? = null,
        val features: List<Feature>? = null,
        val lengths: List<Length>,
        val turnover: Int,
        val step: Int? = null,
        val leadMinutes: Int? = null,
        val daysAhead: Int? = null,
        val deposit: Deposit,
    )



    /**
     * A table: at is a grid cell for placed(), and pos is a centre in plan units that takes
     * precedence over it. Only a rot of 90 changes the footprint. w and h together override the
     * size derived from seats and shape.
     */
    data class Table(
        val id: String,
        val name: String,
        val seats: Int,
        val joins: List<String> = emptyList(),
        val at: Cell? = null,
        val pos: Pos? = null,
        val shape: String? = null,
        val rot: Int? = null,
        val w: Double? = null,
        val h: Double? = null,
    )

}

/**
 * An ellipse filling its bounds, used as the outline of round tables.
 */
private val Oval = GenericShape { size, _ -> addOval(Rect(0f, 0f, size.width, size.height)) }

/**
 * Pushes content onto PageStack under the back label. The DisposableEffect calls onClose when the
 * page leaves composition, which is how pages underneath learn to reload.
 */
private fun open(back: String, onClose: () -> Unit, content: @Composable () -> Unit) = PageStack.push(back) {
    DisposableEffect(Unit) { onDispose { onClose() } }; content()
}

/** Opens one of this module's routes over the stack. */
private fun go(b: Business, r: TRoute, back: String, at: ZonedDateTime, onClose: () -> Unit) {
    // Routes opened from a routed page reuse the same back label, moment and onClose. Closing any
    // of them bumps the same counter on the Tables page.
    val again: (TRoute) -> Unit = { go(b, it, back, at, onClose) }
    open(back, onClose) {
        when (r) {
            is TRoute.TablePage -> TablePage(b, r.id, at, again)
            is TRoute.BookingPage -> BookingPage(b, r.id)
            TRoute.Day -> DayTimelinePage(b, at)
            TRoute.List -> BookingsListPage(b)
            is TRoute.New -> NewBookingPage(b, r.table, at)
            is TRoute.WalkIn -> WalkInPage(b, r.table)
            TRoute.Setup -> TablesSetupPage(b)
        }
    }
}

/**
 * The small muted caption placed above the inputs on these pages.
 */
@Composable internal fun Label(t: String) =
    T(t, Look.inter(14.5f, W.Medium), Look.ink3)

@Composable private fun SectionTitle(t: String, modifier: Modifier = Modifier) =
    T(t, Look.inter(17f, W.Bold, -0.2f), Look.ink, modifier)

/**
 * A selected segment is filled with the accent colour and uses semibold on-accent text; an
 * unselected one uses the rule colour and ink text.
 */
@Composable
private fun TSegment(title: String, on: Boolean, onClick: () -> Unit) = Box(
    Modifier.press(onClick = onClick).height(sdp(44f))
        .background(if (on) Look.accent else Look.rule, RoundedCornerShape(10.dp))
        .padding(horizontal = sdp(18f)),
    Alignment.Center) {
    T(
        title, Look.inter(16f, if (on) W.Semibold else W.Medium),
        if (on) Look.onAccent else Look.ink, maxLines = 1, softWrap = false,
    )
}

// The TStepper composable: a row with a back button, the label
// and an ahead button.
@Composable
internal fun TStepper(label: String, back: () -> Unit, ahead: () -> Unit) {
    // The back and ahead arrows are each a fixed hit box either side of a label at least 110
    // scaled units wide, so the arrows do not shift as the label changes.
    Row(
        Modifier.background(Look.rule, RoundedCornerShape(10.dp)),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(sdp(40f), sdp(44f))
                .press { back() },
            Alignment.Center
        ) {
            SF("chevron.left", 14f * s, Look.ink2)
        }
        Box(Modifier.widthIn(min = sdp(110f)), Alignment.Center) {
            T(label, Look.inter(16f, W.Semibold, tabular = true), Look.ink, maxLines = 1, softWrap = false)
        }
        Box(
            Modifier
                .size(sdp(40f), sdp(44f))
                .press { ahead() },
            Alignment.Center
        ) {
            SF("chevron.right", 14f * s, Look.ink2)
        }
    }
}

// A counter row with a minus button, a value label and a plus button.

@Composable
internal fun TCount(value: Int, range: IntRange = 1..40, suffix: String = "", step: Int = 1, set: (Int) -> Unit) {
    // The minus button clamps to range.first: with value 20, step 15 and range 15..480 it gives
    // 15. The value passed in is shown as it is, even when it lies outside the range.
    Row(Modifier.background(Look.rule, RoundedCornerShape(10.dp)), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(sdp(42f), sdp(44f)).press { set(max(range.first, value - step)) }, contentAlignment = Alignment.Center) {
            SF("minus", 14f * s, Look.ink2)
        }
        Box(Modifier.widthIn(min = sdp(56f)), contentAlignment = Alignment.Center) {
            T("$value$suffix", Look.inter(18f, W.Bold, tabular = true), Look.ink, maxLines = 1, wrap = false)
        }
        // The plus button clamps to range.last the same way.
        Box(Modifier.size(sdp(42f), sdp(44f)).press { set(min(range.last, value + step)) }, contentAlignment = Alignment.Center) {
            SF("plus", 14f * s, Look.ink2)
        }
    }
}

/**
 * A labelled single-line text input. width is in scaled units, and every keystroke goes straight
 * to set.
 */
@Composable
internal fun TField(label: String, text: String, prompt: String = "", width: Float = 320f, set: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(label)
        Box(Modifier.width(width.sdp()).height(46f.sdp()).background(Look.paper, RoundedCornerShape(10.dp))
            .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
            // Placeholder shown under the field while it is empty
            if (text.isEmpty()) T(prompt, Look.inter(17f), Look.ink3, maxLines = 1)
            // The prompt and the field share the Box, so the prompt sits under the cursor until
            // the first character is typed.
            BasicTextField(value = text, onValueChange = set, singleLine = true, textStyle = Look.inter(17f, color = Look.ink), cursorBrush = SolidColor(Look.accent2), modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable private fun ProblemLine(l: String) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // A red dot followed by the message, used for load and action failures.
        Box(Modifier.size(sdp(7f)).background(Look.bad, CircleShape)); T(l, Look.inter(13f, W.Medium), Look.bad)
    }

/**
 * Every routed page starts with the business name as an eyebrow, then gap scaled units between its
 * children.
 */
@Composable internal fun TPage(b: Business, gap: Float = 18f, content: @Composable ColumnScope.() -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(sdp(gap)), horizontalAlignment = Alignment.Start) { Eyebrow(b.name); content() }

// Draws one booking row in the tables list.
@Composable
private fun BookingRow(bk: Tables.Booking, showDay: Boolean = false, open: () -> Unit) {
    // Both the status wording and its colour come from statusWords, so the row matches the colours
    // used elsewhere.
    val (word, colour) = Tables.statusWords(bk.status)
    val st = Tables.start(bk)
    Row(Modifier.fillMaxWidth().press(onClick = open).padding(horizontal = 4.dp, vertical = 11f.sdp()), horizontalArrangement = Arrangement.spacedBy(14f.sdp()), verticalAlignment = Alignment.CenterVertically) {
        // Time
        T(if (showDay) "${Tables.dayWords(st)} ${Tables.clock(st)}" else Tables.clock(st), Look.inter(14f, W.Bold, tabular = true), Look.ink, modifier = Modifier.width(if (showDay) 150f.sdp() else 70f.sdp()), maxLines = 1)
        // Name + guests + notes
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                T(bk.name, Look.inter(14.5f, W.Semibold), Look.ink, maxLines = 1)
                T("${bk.size} ${if (bk.size == 1) "guest" else "guests"}", Look.inter(13f), Look.ink3, maxLines = 1, softWrap = false)
                // The Group badge uses a fixed threshold of 6 guests, separate from the deposit's
                // fromSize.
                if (bk.size >= 6) T("Group", Look.inter(11.5f, W.Bold), Look.accent2, modifier = Modifier.background(Look.accent2.copy(alpha = 0.12f), RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 2.dp))
            }
            // Notes are shown on one line, ellipsised; a blank or missing note shows nothing.
            bk.notes?.takeIf { it.isNotEmpty() }?.let { T(it, Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        T("Table ${Tables.tableNames(bk)}", Look.inter(13f), Look.ink2, maxLines = 1, softWrap = false)
        Box(modifier = Modifier.width(150f.sdp()), contentAlignment = Alignment.TopStart) { DotWord(word, colour) }
        SF("chevron.right", 11f * s, Look.ink3)
    }
}

/**
 * The main tables screen. It polls the selected day and the next 30 days, lets staff switch
 * between the live floor and a picked time, and opens the other pages through tablesPageRoute.
 */
@Composable
fun TablesPage(b: Business) {
    var day by remember { mutableStateOf<Tables.Day?>(null) }
    var ahead by remember { mutableStateOf<List<Tables.Booking>>(emptyList()) }
    var problem by remember { mutableStateOf<String?>(null) }
    var live by remember { mutableStateOf(true) }
    var whenAt by remember { mutableStateOf(Tables.now()) }
    // Kept as a MutableState so tablesPageRoute can bump it when a routed page closes; the change
    // restarts the loading effect below.
    val round = remember { mutableStateOf(0) }

    // The tick value keys the clock and the floor below, so they are recomposed with a fresh now
    // when it changes.
    val tick = rememberTick(30)

    // The moment passed to routed pages: now when live, otherwise the picked time.
    val moment = if (live) Tables.now() else whenAt

    // Reloads the day and the bookings ahead, every 10 seconds when live, else every 30.
    LaunchedEffect(round.value, live, Tables.ymd(whenAt)) {
        // The loop lives as long as the effect. It restarts when round, live or the shop date of
        // whenAt changes; stepping whenAt within the same day only recomputes the view from the
        // loaded bookings.
        while (true) {
            // A failure shows the message and keeps the last loaded day on screen.
            Tables.day(if (live) Tables.now() else whenAt).onSuccess { day = it; problem = null }
                .onFailure { problem = it.message }
            // The next 30 days feed FloorView's next-booking labels; a failure here keeps the
            // previous list.
            Tables.day(Tables.now(), 30).getOrNull()?.let { ahead = it.bookings }
            delay(if (live) 10_000L else 30_000L)
        }
    }

    // Opens the route named in VANTAGE_TABLES_ROUTE, if it is set.
    LaunchedEffect(Unit) {
        // The route is a kind, optionally followed by ":" and an id. For "booking:B1004",
        // bits.last() gives "B1004". Without a colon, last() is the kind itself, and unknown kinds
        // do nothing.
        val route = System.getenv("VANTAGE_TABLES_ROUTE") ?: return@LaunchedEffect
        val bits = route.split(":")
        when (bits.first()) {
            "new" -> tablesPageRoute(b, moment, round, TRoute.New(null))
            "walkin" -> tablesPageRoute(b, moment, round, TRoute.WalkIn(null))
            "booking" -> tablesPageRoute(b, moment, round, TRoute.BookingPage(bits.last()))
            "day" -> tablesPageRoute(b, moment, round, TRoute.Day)
            "list" -> tablesPageRoute(b, moment, round, TRoute.List)
            "setup" -> tablesPageRoute(b, moment, round, TRoute.Setup)
            "table" -> tablesPageRoute(b, moment, round, TRoute.TablePage(bits.last()))
        }
    }

    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .widthIn(max = (1480f * s).dp)
                .fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
        ) {
            PageHeader(b.name, "Tables") {
                // Both buttons open a route with no table chosen, so the table is picked on the
                // next page.
                PillButton("Walk-in", "figure.walk",  onClick = { tablesPageRoute(b, moment, round, TRoute.WalkIn(null)) })
                PillButton("New booking", "plus", prominent = true, onClick = { tablesPageRoute(b, moment, round, TRoute.New(null)) })
            }

            // Shown above the floor while the last load failed; the floor below keeps the older
            // data.
            problem?.let { ProblemLine(it) }

            // The moment the sheet is about: the live floor or a picked time.
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                TSegment("Now", on = live) { live = true }
                TSegment("Pick a time", on = !live) {
                    // Coming from live, the picked time starts one hour ahead, rounded up to a
                    // quarter hour with seconds dropped. At 13:07 this gives 14:15. When already
                    // picking, the tap keeps the current choice.
                    if (live) { val t = Tables.now().plusHours(1); whenAt = t.plusMinutes(((15 - t.minute % 15) % 15).toLong()).truncatedTo(ChronoUnit.MINUTES) }
                    live = false
                }
                if (!live) {
                    // The day stepper moves by whole days, and the clock stepper by 15 minutes.
                    TStepper(Tables.dayWords(whenAt), { whenAt = whenAt.minusDays(1) }, { whenAt = whenAt.plusDays(1) })
                    TStepper(Tables.clock(whenAt), { whenAt = whenAt.minusMinutes(15) }, { whenAt = whenAt.plusMinutes(15) })
                } else {
                    // Key the clock to the tick so it reads the time now, not composition time.
                    key(tick) { val n = Tables.now(); T(Tables.dayWords(n) + ", " + Tables.clock(n), Look.inter(13.5f, W.Semibold), Look.ink2) }
                }
            }

            val d = day
            // The spinner shows only while nothing has loaded and no problem is known; after a
            // failure the problem line takes its place.
            if (d == null) {
                if (problem == null) Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                    Spinner(); PageSentence("Reading the floor…")
                }
            } else if (!d.settings.on && d.settings.tables.isEmpty()) {
                // No tables and bookings off: offer the way to set them up.
                BCard(22f) {
                    Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                        T("Set up your tables", Look.inter(19f, W.Bold, -0.3f), Look.ink)
                        T("Lay out your room, then turn on bookings if you take them.", Look.inter(13.5f), Look.ink2, Modifier.widthIn(max = sdp(620f)))
                        Box(Modifier.padding(top = 4.dp)) {
                            PillButton("Set up tables", "square.grid.3x3", prominent = true, onClick = { tablesPageRoute(b, moment, round, TRoute.Setup) })
                        }
                    }
                }
            } else {
                // Re-read at every tick so the live floor and counts move with the clock.
                key(tick) {
                    val at = if (live) Tables.now() else whenAt
                    FloorFigures(d, at, live)
                    // Tapping a table opens its page at the current moment; closing it bumps
                    // round.
                    FloorView(d, ahead, at, live, open = { tablesPageRoute(b, moment, round, TRoute.TablePage(it)) })
                }

                Row(horizontalArrangement = Arrangement.spacedBy(sdp(18f)), verticalAlignment = Alignment.Top) {
                    DotWord("Free", Look.good)
                    DotWord("Booked within the hour", Look.accent2.copy(alpha = 0.55f))
                    DotWord("Booked", Look.accent2)
                    DotWord("Seated", Look.ink)
                    DotWord("Late or deposit owing", Look.warn)
                }
                // When bookings are off but tables exist, the floor still shows and this line
                // explains the off state.
                if (!d.settings.on) T("Bookings are off. Turn them on in Set up tables.", Look.inter(13f), Look.ink3)

                Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
                    PillButton("Day", "chart.bar.xaxis",  onClick = { tablesPageRoute(b, moment, round, TRoute.Day) })
                    PillButton("Bookings", "list.bullet",  onClick = { tablesPageRoute(b, moment, round, TRoute.List) })
                    PillButton("Set up tables", "square.grid.3x3",  onClick = { tablesPageRoute(b, moment, round, TRoute.Setup) })
                }
            }

        }
    }
}

// Works out the free, seated, booked and still-to-come counts for a day and draws them.
@Composable
private fun FloorFigures(day: Tables.Day, at: ZonedDateTime, live: Boolean) {
    // One state per table at the given moment, computed the same way FloorView does, so the counts
    // match the plan.
    val spots = day.settings.tables.map { Tables.spot(it, at, day.bookings, live) }
    // Distinct by booking id, so a party seated across joined tables is counted once.
    val seated = spots.filterIsInstance<Tables.Spot.Seated>().mapNotNull { it.booking }.distinctBy { it.id }
    // A set of booking ids, so a booking held on two tables counts once among the booked parties.
    val reserved = spots.filter {
        it is Tables.Spot.Booked || it is Tables.Spot.Late || it is Tables.Spot.DepositOwing
    }.mapNotNull { it.booking?.id }.toSet()
    // Tables free now but booked within the hour are counted as free.
    val free = spots.count { it == Tables.Spot.Free || it is Tables.Spot.Soon }
    val coverSeated = seated.sumOf { it.size }
    // Counts this day's confirmed and deposit-owing bookings that start after the moment. Only the
    // loaded day is searched, not the 30-day list.
    val forLater = day.bookings.count { b ->
        b.status in listOf("confirmed", "awaiting_deposit") && Tables.start(b).isAfter(at)
    }
    BCard(20f) { Row(horizontalArrangement = Arrangement.spacedBy(34f.sdp()), verticalAlignment = Alignment.Top) {
        BigFigure("Free", "$free", "of ${day.settings.tables.size} tables", size = 34.dp)
        BigFigure("Seated", "${seated.size}", if (coverSeated == 1) "1 guest" else "$coverSeated guests", size = 34.dp)
        BigFigure("Booked", "${reserved.size}", if (live) "not seated" else "at ${Tables.clock(at)}", size = 34.dp)
        BigFigure("Still to come",
            "$forLater",
            if (live) "later today" else "after ${Tables.clock(at)}",
            size = 34.dp)
    } }
}

// FloorView lays out the table spots together with the next upcoming booking for each table.

@Composable
private fun FloorView(
    d: Tables.Day,
    ahead: List<Tables.Booking>,
    at: ZonedDateTime,
    live: Boolean,
    open: (String) -> Unit,
) {
    // upcoming confirmed or deposit-pending bookings, earliest first
    val queue = ahead.sortedBy { it.at }
        .filter { it.status in listOf("confirmed", "awaiting_deposit") && Tables.start(it).isAfter(at) }
    // State per table id, in the same live or picked mode as the figures.
    val spots = d.settings.tables.associate { it.id to Tables.spot(it, at, d.bookings, live) }
    // For each table, the earliest upcoming booking from the 30-day list; putIfAbsent keeps the
    // first one seen after the sort.
    val next = buildMap<String, Tables.Booking> {
        queue.forEach { for (t in it.tables) putIfAbsent(t, it) }
    }

    // Feature keys start with "f:" and have no page of their own, so only table taps open a route.
    FloorPlan(d.settings, spots, next, at, live, tap = { id ->
        // ids starting with "f:" are not opened
        if (!id.startsWith("f:")) open(id)
    })
}

/**
 * The room plan shared by the live floor and the setup editor. Drag, resize and room-resize state
 * is kept here and handed down to FloorPlanBody, which does the drawing and gesture handling.
 */
@Composable
private fun FloorPlan(
    settings: Tables.Settings,
    spots: Map<String, Tables.Spot> = emptyMap(),
    next: Map<String, Tables.Booking> = emptyMap(),
    now: ZonedDateTime = Tables.now(),
    live: Boolean = true,
    editing: Boolean = false,
    selected: String? = null,
    tallest: Float? = null,
    tap: (String) -> Unit = {},
    move: (String, Tables.Pos) -> Unit = { _, _ -> }, // Given the square and its new position.
    resize: (String, Tables.Pos, Double, Double) -> Unit = { _, _, _, _ -> },
    resizeRoom: (Tables.Plan) -> Unit = {},
) {
    val plan = Tables.plan(settings)
    // Held as state objects so the plan content can read and update them.
    val dragging = remember { mutableStateOf<String?>(null) }
    // The pixel offset of the item being dragged, added to its position until the drag ends.
    val shift = remember { mutableStateOf(Offset.Zero) }
    // The key of the item being resized: a table id, or "f:" plus a feature id.
    val growing = remember { mutableStateOf<String?>(null) }
    // The pending offset of each edge, in plan units, during a resize.
    val grow = remember { mutableStateOf(Sides()) }
    // The pending growth of the room in plan units while its grips are dragged; null when the room
    // is not being resized.
    val roomGrow = remember { mutableStateOf<Offset?>(null) }
    // The scale captured when a room resize starts, so the plan does not rescale under the finger.
    val heldU = remember { mutableStateOf(1f) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        FloorPlanBody(
            plan, tallest, settings, editing,
            roomGrow, heldU,
            selected, tap,
            dragging, shift,
            growing, grow,
            move, spots,
            next, now,
            live, resize,
            resizeRoom,
        )
    }
}

/**
 * A drag handle centred on (x, y). It reports the total movement since the drag began, and keys
 * restart the pointer input when the item or plan changes so the callbacks never act on an old
 * item.
 */
@Composable
private fun GripKnob(g: Grip, small: Boolean, x: Float, y: Float, keys: Array<Any?>, start: () -> Unit, moved: (Offset) -> Unit, ended: () -> Unit) {
    val c = if (small) Look.accent else Look.ink2
    val cur = when { g.corner -> 1; g.across -> 11; else -> 8 }  // crosshair, e-resize, n-resize
    // A running total since drag start; moved receives the whole drag so far rather than the
    // latest step.
    val total = remember { mutableStateOf(Offset.Zero) }
    Box(Modifier.offset((x - 15f).dp, (y - 15f).dp).size(30.dp).pointerHoverIcon(PointerIcon(Cursor(cur)))
        .pointerInput(*keys) {
            detectDragGestures(onDragStart = { total.value = Offset.Zero; start() },
                onDragEnd = { ended() }, onDragCancel = { ended() },
                onDrag = { c2, d -> c2.consume(); total.value = total.value + d; moved(total.value) })
        }, contentAlignment = Alignment.Center) {
        // Corner grips are dots. Edge grips are bars lying along their edge, tall and thin for
        // left and right, wide and flat for top and bottom.
        val thick = if (small) 7.dp else 9.dp; val length = if (small) 22.dp else 34.dp
        if (g.corner) Box(Modifier.size(if (small) 14.dp else 18.dp).background(c, CircleShape).border(2.dp, Look.paper, CircleShape))
        else Box(Modifier.size(if (g.across) thick else length, if (g.across) length else thick).rct(c, 50).border(1.5.dp, Look.paper, RoundedCornerShape(50)))
    }
}

/**
 * Fills the background with a rounded shape whose corner is given as a percentage.
 */
private fun Modifier.rct(color: Color, round: Int) = this.background(color, RoundedCornerShape(round))

/* ── helpers ───────────────────────────────────────────────────────── */

// Fill, stroke, text colour and label of a table tile for its current spot.
private fun look(table: Table, spot: Spot?, live: Boolean, chosen: Boolean): TLook =
    if (spot == null) {
        // With no state, as while editing, the tile shows its seat count and is tinted only when
        // selected.
        TLook(
            if (chosen) Look.accent.copy(alpha = 0.16f) else Look.paper,
            if (chosen) Look.accent else Look.ink3,
            Look.ink, "${table.seats} seats",
        )
    } else when (spot) {
        // Free tables have a green edge. A table booked soon shows until when it is free, using
        // the booking that Soon carries.
        Spot.Free -> TLook(
            Look.paper, Look.good.copy(alpha = 0.75f),
            Look.ink, "Free",
        )
        is Spot.Soon -> TLook(
            Look.paper, Look.accent2.copy(alpha = 0.60f),
            Look.ink, "Free till ${clock(start(spot.booking!!))}",
        )
        is Spot.Booked -> TLook(
            Look.accent2.copy(alpha = 0.18f), Look.accent2,
            Look.ink, if (live) "Due now" else "Booked",
        )
        is Spot.Late -> TLook(
            Look.warn.copy(alpha = 0.20f), Look.warn,
            Look.ink, "Late",
        )
        is Spot.DepositOwing -> TLook(
            Look.warn.copy(alpha = 0.16f), Look.warn,
            Look.ink, "Deposit owing",
        )
        is Spot.Seated -> TLook(
            Look.ink, Look.ink,
            Look.paper, "Seated",
        )
    }

// Secondary line under a table: the next booking for a free table, otherwise the current guest's summary.
private fun detail(spot: Spot?, next: Booking?, now: ZonedDateTime, small: Boolean): String? {
    // Only a plainly Free table gets a next-booking line. The weekday is added only when the
    // booking is on another shop date: for 4 guests on another day at 9:30 this gives "Next Sat
    // 9:30am · 4", or "Sat 9:30am" in a small cell.
    if (spot == Spot.Free && next != null) {
        val at = start(next)
        val day = if (sameDay(at, now)) "" else "${fmt(at, "EEE")} "
        return if (small) "$day${clock(at)}" else "Next $day${clock(at)} · ${next.size}"
    }
    // With no booking behind the state, there is no second line.
    val b = spot?.booking ?: return null
    // Only the first word of the name is shown, to fit the tile.
    val first = b.name.split(" ").firstOrNull() ?: b.name
    return when (spot) {
        is Spot.Seated -> {
            // Minutes seated count from seatedAt, or from the booking start when that is missing,
            // and never go below 0.
            val mins = max(0L, Duration.between(date(b.seatedAt) ?: start(b), now).toMinutes())
            "$first · ${b.size} · ${mins}m"
        }
        is Spot.Late -> "$first · ${b.size} · ${clock(start(b))}"
        else -> "$first · ${b.size}"
    }
}

/**
 *  One table: its name and seats, the tables it joins with, the day's bookings on it (with a day stepper)
 *  and the confirmed or deposit-awaiting bookings on it over the next 60 days.
 */
@Composable
private fun TablePage(b: Business, tableId: String, start: ZonedDateTime, go: (TRoute) -> Unit) {
    // The page's own day, starting at the moment it was opened with; the stepper changes it
    // without affecting the main page.
    var day by remember { mutableStateOf(start) }
    var got by remember { mutableStateOf<Tables.Day?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var round by remember { mutableStateOf(0) }
    var coming by remember { mutableStateOf<List<Tables.Booking>?>(null) }
    // Reloads when the shop date or round changes. Closing a booking opened from here bumps round.
    LaunchedEffect(Tables.ymd(day), round) {
        Tables.day(day).onSuccess {
            got = it
            problem = null
        }.onFailure {
            problem = it.message
        }
        // The upcoming list ignores failures and keeps what it last showed.
        Tables.day(Tables.now(), 60).getOrNull()?.let { coming = it.bookings }
    }
    // The table is looked up in the loaded settings, so the title stays blank until the first
    // load.
    val table = got?.settings?.tables?.firstOrNull { it.id == tableId }
    TPage(b) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            T("Table " + (table?.name ?: ""), Look.inter(30.0F, W.Black, -0.9F), Look.ink)
            table?.let {
                T("seats " + it.seats, Look.inter(15.0F), Look.ink3, Modifier.padding(bottom = 5.dp))
            }
            Spacer(Modifier.weight(1.0F))
            PillButton("Seat a walk-in here", "figure.walk") { go(TRoute.WalkIn(tableId)) }
            PillButton("Book this table", "plus", true) { go(TRoute.New(tableId)) }
        }
        val all = got?.settings?.tables
        // Lists the names of the ids in this table's joins that match a table in the settings;
        // unknown ids are skipped.
        if (table != null && table.joins.isNotEmpty() && all != null) {
            T(
                    "Joins with table " +
                            table.joins.mapNotNull { j -> all.firstOrNull { it.id == j }?.name }.joinToString(" and ") +
                            ".",
                    Look.inter(13.5F),
                    Look.ink2,
            )
        }
        Row {
            TStepper(Tables.dayWords(day), { day = day.minusDays(1) }, { day = day.plusDays(1) })
        }
        problem?.let { T(it, Look.inter(13.0F, W.Medium), Look.bad) }
        // Every booking on this table for the day, in any status, by start time.
        got?.let { d ->
            val mine = d.bookings.filter { it.tables.contains(tableId) }.sortedBy { Tables.start(it) }
            BCard(18.0F) {
                mine.forEachIndexed { i, bk ->
                    if (i > 0) BHairline()
                    BookingRow(bk, false) { openBooking(bk, table, b) { round++ } }
                }
            }
        }
        coming?.let { c ->
            val n = Tables.now()
            // From the 60-day list: confirmed or deposit-owing bookings on this table that start
            // after now.
            val later = c.filter {
                it.tables.contains(tableId) &&
                        listOf("confirmed", "awaiting_deposit").contains(it.status) &&
                        Tables.start(it).isAfter(n)
            }.sortedBy { Tables.start(it) }
            SectionTitle("Coming up", Modifier.padding(top = sdp(10.0F)))
            BCard(18.0F) {
                if (later.isEmpty()) {
                    T("Nothing booked in the next 60 days.", Look.inter(14.0F), Look.ink3)
                }
                later.forEachIndexed { i, bk ->
                    if (i > 0) BHairline()
                    BookingRow(bk, true) { openBooking(bk, table, b) { round++ } }
                }
            }
        }
    }
}

/**
 * Who made a change, in words. Known actors get a fixed name, anything else shows the
 * part after the last ':'.
 */
private fun whoWords(w: String?): String = when (w) {
    // A known actor gets a fixed word. Anything else keeps the text after its last colon, so
    // "staff:manager" shows "manager", and a value without a colon shows whole.
    null -> ""
    "vee" -> "Vee"
    "timer" -> "On its own"
    "payments" -> "Payment"
    else -> w.split(":").last()
}

/** Card for moving a booking to another day and time. */
@Composable
private fun MoveBooking(bk: Tables.Booking, done: () -> Unit) {
    // The picker starts on the booking's own day.
    val day = remember { mutableStateOf(Tables.start(bk)) }
    val times = remember { mutableStateOf<Tables.Times?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reload the free times whenever the chosen day changes.
    LaunchedEffect(Tables.ymd(day.value)) {
        // Clearing times first shows a spinner while the new day loads. A success leaves any
        // earlier problem message in place.
        times.value = null
        Tables.times(bk.size, day.value)
            .onSuccess { times.value = it }
            .onFailure { problem.value = it.message }
    }

    BCard(18f) {
        // All the card's state is handed to moveBookingContent as MutableState objects, so it can
        // read and change them.
        moveBookingContent(scope, bk, done, day, times, saving, problem)
    }
}

/** A label and its value in one row. */
@Composable
private fun BFact(k: String, v: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(sdp(14f))) {
        T(k, Look.inter(13f, W.Medium), Look.ink3, Modifier.width(sdp(130f)))
        T(v, Look.inter(14.5f), Look.ink)
    }
}

/** Describes a booking history event in words. */
private fun historyWords(e: Tables.Event): String {
    // An event without after fields is treated as an empty object and ends up as "Changed".
    val a = e.after ?: JsonObject(emptyMap())
    val status = a.str("status")
    // The checks run in order. Status with name marks the booking being made. A movedFrom with a
    // readable at gives the new time. A status alone gives its wording, and a deposit change gives
    // the link-sent line.
    if (status != null && a["name"] != null) return "Booked (${Tables.statusWords(status).first.lowercase()})"
    if (a["movedFrom"] != null) {
        a.str("at")?.let(Tables::date)?.let { return "Moved to ${Tables.dayWords(it)} ${Tables.clock(it)}" }
    }
    if (status != null) return Tables.statusWords(status).first
    if (a["deposit"] != null) return "Deposit link sent"
    return "Changed"
}

// ── the free-time choices for a booking, as a grid of tappable chips ────────────
@Composable
internal fun TimeChips(times: Tables.Times?, picked: String?, pick: (Tables.FreeTime) -> Unit) {
    // A null Times means still loading.
    if (times == null) { Spinner(); return }
    val open = times.times
    if (open.isEmpty()) {
        val line = when {
            times.why == "closed that day"          -> "Closed that day."
            times.why == "bookings are off"         -> "Bookings are off. Turn them on in Set up tables."
            times.why?.startsWith("no table") == true -> "No table seats that many."
            else                                    -> "Nothing free that day."
        }
        T(line, Look.inter(17f), Look.ink3); return
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap  = sdp(10f)
        // as many chip columns as fit the width, at least one
        val cols = maxOf(1, ((maxWidth + gap) / (sdp(104f) + gap)).toInt())
        Column(verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start) {
            // Sorted by the instant string, then cut into rows of cols chips.
            open.sortedBy { it.at }.chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { f ->
                        val d = Tables.date(f.at) ?: Tables.now()
                        // Selection is matched on the at string, so a fresh Times list keeps the
                        // highlight when the same instant is still offered.
                        val sel = picked == f.at
                        Box(Modifier.weight(1f).height(sdp(48f))
                            .press { pick(f) }
                            .background(if (sel) Look.accent else Look.rule, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center) {
                            T(Tables.clock(d), Look.inter(17f, W.Semibold, italic = true),
                                if (sel) Look.onAccent else Look.ink, maxLines = 1, softWrap = false)
                        }
                    }
                    // pad a short last row so its chips keep the same width
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// The bookings list.
@Composable
private fun BookingsListPage(b: Business) {
    // All three are state objects; the effect reloads when round changes, which happens when a
    // booking opened from the list is closed.
    val day = remember { mutableStateOf<Tables.Day?>(null) }
    val fail = remember { mutableStateOf<String?>(null) }
    val round = remember { mutableStateOf(0) }
    LaunchedEffect(round.value) {
        // Fourteen days from now, with the range starting at midnight of today's shop date.
        val r = Tables.day(Tables.now(), 14)
        if (r.isSuccess) { day.value = r.getOrNull(); fail.value = null }
        else fail.value = r.exceptionOrNull()?.message
    }

    TPage(b) {
        T("Bookings", Look.inter(30f, W.Black, -0.9f), Look.ink); T("Next 14 days.", Look.inter(13.5f), Look.ink3)
        if (fail.value != null) T(fail.value!!, Look.inter(13f, W.Medium), Look.bad)
        day.value?.let { d ->
            val live = d.bookings.filter { it.status !in listOf("cancelled", "released") }
            // Keys are shop-zone "yyyy-MM-dd" strings, so the sorted map runs from earliest to
            // latest day.
            val byDay = live.groupBy { Tables.ymd(Tables.start(it)) }.toSortedMap()
            if (byDay.isEmpty()) T("Nothing booked.", Look.inter(14f), Look.ink3)
            for ((_, bks) in byDay) {
                val d0 = Tables.start(bks[0]); val word = Tables.dayWords(d0)
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    // Today and tomorrow keep their word plus a short date; other days use the
                    // full weekday and month names.
                    SectionTitle(if (word == "Today" || word == "Tomorrow") "$word, ${Tables.fmt(d0, "EEE d MMM")}" else Tables.fmt(d0, "EEEE d MMMM"))
                    T("${bks.size} booking${if (bks.size == 1) "" else "s"}, ${bks.sumOf { it.size }} guests", Look.inter(13f), Look.ink3)
                }
                BCard(16f) {
                    bks.sortedBy { Tables.start(it) }.forEachIndexed { i, bk ->
                        if (i > 0) BHairline()
                        // Remembered per business and booking, so the row gets the same click
                        // handler on each recomposition.
                        val go = remember(b, bk) { { open("Bookings", { round.value += 1 }) { BookingPage(b, bk.id) } } }
                        BookingRow(bk, open = go)
                    }
                }
            }
        }
    }
}

// Month grid with previous and next month navigation and a day picker.
@Composable
private fun MonthCalendar(day: ZonedDateTime, pick: (ZonedDateTime) -> Unit) {
  // The first day of the month on show, which the arrows move independently of the picked day.
  var month by remember { mutableStateOf(day.toLocalDate().withDayOfMonth(1)) }
  // Follow the picked day when it moves to another month.
  LaunchedEffect(Tables.ymd(day)) {
    val d = day.withZoneSameInstant(Tables.zone).toLocalDate()
    if (d.withDayOfMonth(1) != month) month = d.withDayOfMonth(1)
  }
  // Today's shop date marks today and disables earlier days.
  val today = Tables.now().toLocalDate()
  val chosen = day.withZoneSameInstant(Tables.zone).toLocalDate()
  // Blank cells before the first day, weeks starting on Monday.
  val first = month.dayOfWeek.value - 1
  val cells: List<LocalDate?> =
    List(first) { null } + (0 until month.lengthOfMonth()).map { month.plusDays(it.toLong()) }
  Column(
    Modifier.background(Look.sheet, RoundedCornerShape(14.dp))
      .border(1.dp, Look.rule, RoundedCornerShape(14.dp)).padding(sdp(14f)),
    verticalArrangement = Arrangement.spacedBy(sdp(10f)), horizontalAlignment = Alignment.Start) {
    Row(Modifier.width(sdp(346f)), verticalAlignment = Alignment.CenterVertically) {
      T(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)),
        Look.inter(17f, W.Bold), Look.ink)
      Spacer(Modifier.weight(1f))
      // Going back stops at the current month, since earlier days cannot be picked.
      val atCurrent = month == today.withDayOfMonth(1)
      Box(Modifier.size(sdp(40f), sdp(36f)).alpha(if (atCurrent) 0.3f else 1f)
        .press(enabled = !atCurrent) { month = month.minusMonths(1) }, contentAlignment = Alignment.Center) {
        SF("chevron.left", 14f * s, Look.ink2)
      }
      Box(Modifier.size(sdp(40f), sdp(36f)).press { month = month.plusMonths(1) }, contentAlignment = Alignment.Center) {
        SF("chevron.right", 14f * s, Look.ink2)
      }
    }
    Column(verticalArrangement = Arrangement.spacedBy(sdp(4f)), horizontalAlignment = Alignment.Start) {
      Row(horizontalArrangement = Arrangement.spacedBy(sdp(4f)), verticalAlignment = Alignment.Top) {
        for (d in listOf("M", "T", "W", "T", "F", "S", "S")) {
          Box(Modifier.size(sdp(46f), sdp(24f)), contentAlignment = Alignment.Center) {
            T(d, Look.inter(13f, W.Semibold), Look.ink3)
          }
        }
      }
      for (week in cells.chunked(7)) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(4f)), verticalAlignment = Alignment.Top) {
          for (date in week) {
            if (date == null) {
              Spacer(Modifier.size(sdp(46f), sdp(42f)))
              continue
            }
            val isPast = date.isBefore(today)
            val selected = date == chosen
            val isToday = date == today
            Box(Modifier.size(sdp(46f), sdp(42f)).press(enabled = !isPast) {
              // Picking a date keeps the clock time of the current day and places it in the shop
              // zone.
              pick(date.atTime(day.withZoneSameInstant(Tables.zone).toLocalTime()).atZone(Tables.zone))
            }
              .background(when { selected -> Look.accent; isToday -> Look.rule; else -> Color.Transparent }, RoundedCornerShape(10.dp)),
              contentAlignment = Alignment.Center) {
              T(
                date.dayOfMonth.toString(),
                Look.inter(16f, if (!selected && !isToday) W.Medium else W.Bold, tabular = true),
                when { selected -> Look.onAccent; isPast -> Look.ink3.copy(alpha = 0.5f); else -> Look.ink },
              )
            }
          }
        }
      }
    }
  }
}

// Table booking setup: the room plan, how long tables are held and deposits,
// edited as one draft and saved together.
@Composable
private fun TablesSetupPage(b: Business) {
    // s0 is the settings as loaded or last saved, and draft is the copy being edited. Save is
    // enabled only while they differ.
    var s0 by remember { mutableStateOf<Tables.Settings?>(null) }
    var draft by remember { mutableStateOf<Tables.Settings?>(null) }
    var selected by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Tables without a saved position get the one positions() derives, and a missing plan gets the
    // default. s0 keeps the raw settings, so a draft filled in this way already differs and can be
    // saved.
    LaunchedEffect(Unit) {
        Tables.day(Tables.now()).onSuccess { day ->
            val pos = Tables.positions(day.settings)
            var d = day.settings.copy(tables = day.settings.tables.map { t ->
                if (t.pos == null) t.copy(pos = pos[t.id]) else t
            })
            if (d.plan == null) d = d.copy(plan = Tables.plan(d))
            s0 = day.settings; draft = d
        }.onFailure { problem = it.message }
    }

    // saved is cleared only when the draft really changes, so re-setting the same settings keeps
    // the Saved mark.
    fun set(d: Tables.Settings) { if (draft != d) saved = false; draft = d }

    TPage(b, 22f) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            T("Set up tables", Look.inter(30f, W.Black, -0.9f), Look.ink)
            Spacer(Modifier.weight(1f))
            if (saved) DotWord("Saved", Look.good, true)
            // Saving needs a loaded draft that differs from s0, and no save already running.
            val can = draft != null && draft != s0 && !saving
            Box(Modifier.alpha(if (can) 1f else 0.6f)) {
                PillButton(if (saving) "Saving…" else "Save", "checkmark", can, true, {
                    val cur = draft
                    if (can && cur != null) {
                        saving = true
                        // On success the saved settings become both the baseline and the draft; on
                        // failure the draft stays as it is to retry.
                        Tables.save(scope, cur, { s0 = it; draft = it; saved = true; saving = false }, {
                            saving = false
                            problem = it.message
                        })
                    }
                })
            }
        }

        problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
        val d = draft
        if (d == null) {
            Spinner()
            // Returns from TPage's content, so nothing below is drawn until the draft exists.
            return@TPage
        }

        BCard(pad = 20f) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(16f)), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
                    T("Take bookings", Look.inter(16f, W.Bold), Look.ink)
                    T(
                        if (d.on) "Vee and staff can book tables."
                        else "Off: Vee tells callers it is walk-in only.",
                        Look.inter(13.5f), Look.ink2)
                }
                // Flips bookings on or off in the draft only; nothing is sent until Save.
                B3Toggle(on = d.on, flip = { set(d.copy(on = !d.on)) })
            }
        }

        SectionTitle("The room")
        T("Drag things into place. Drag the room's edges to make it bigger or smaller. Click anything to resize, turn or edit it.",
            Look.inter(13.5f), Look.ink3)
        val p = Tables.plan(d)
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(22f)), verticalAlignment = Alignment.CenterVertically) {
            T("Room ${p.w.toInt()} × ${p.h.toInt()}", Look.inter(15f, W.Bold), Look.ink)
            Spacer(Modifier.weight(1f))
            // Sets a 20 by 10 room and puts every table in one row at y 5. Tables are 1.5 apart
            // from x 1.5 and 1.2 by 1.5 in size, so three tables sit at 1.5, 3.0 and 4.5. Window
            // features are kept and a fixed wall and entrance are added.
            PillButton("Walkway layout", "rectangle.split.3x1", onClick = {
                val plan = Tables.Plan(w = 20.0, h = 10.0)
                val gap = 1.5; val origin = 1.5; val right = 17.5
                val shifted = d.tables.mapIndexed { i, t ->
                    t.copy(pos = Tables.Pos(origin + i * gap, 5.0),
                        w = (gap - 0.3).coerceAtLeast(0.7), h = 1.5)
                }
                set(d.copy(plan = plan,
                    tables = shifted,
                    features = (d.features ?: emptyList()).filter { it.kind == "window" } + listOf(
                        Tables.Feature("wall", "wall", "", 0.0, 4.0, 20.0, 2.0),
                        Tables.Feature("door", "entrance", "", right, 4.3, 1.5, 1.4))))
            })
        }
        // Caps the plan's height at 560 scaled units, so a tall room shrinks to fit.
        val f = 560f * Look.scale
        // Tapping the selected item again clears the selection.
        FloorPlan(d, editing = true, selected = selected, tallest = f,
            tap = { selected = if (selected == it) null else it },
            move = { id, at ->
                draft?.let { cur ->
                    set(
                        if (id.startsWith("f:"))
                            cur.copy(features = cur.features?.map {
                                // Feature keys carry an "f:" prefix, so they are matched against
                                // "f:" plus the feature id; tables match by id.
                                if ("f:${it.id}" == id) it.copy(x = at.x, y = at.y) else it
                            })
                        else
                            cur.copy(tables = cur.tables.map {
                                if (it.id == id) it.copy(pos = at) else it
                            })
                    )
                }
            },
            resize = { id, at, w, h ->
                draft?.let { cur ->
                    set(
                        if (id.startsWith("f:"))
                            cur.copy(features = cur.features?.map {
                                if ("f:${it.id}" == id)
                                    it.copy(x = at.x, y = at.y, w = w, h = h) else it
                            })
                        else cur.copy(tables = cur.tables.map {
                            if (it.id == id)
                                // The grips work on the drawn footprint, and size() swaps w and h
                                // for rot 90, so a turned table stores them swapped back.
                                it.copy(pos = at, w = if (it.rot == 90) h else w,
                                    h = if (it.rot == 90) w else h)
                            else it
                        })
                    )
                }
            }, resizeRoom = { plan ->
                // Keeps a centre at least half a size away from both room edges.
                fun inside(v: Double, half: Double, size: Double): Double =
                    v.coerceIn(half, maxOf(half, size - half))
                draft?.let { cur ->
                    val at = Tables.positions(cur)
                    set(cur.copy(
                        plan = plan,
                        // Tables stay in the room, snapped to half a unit.
                        tables = cur.tables.map { t ->
                            val (tw, th) = Tables.size(t)
                            // Positions are taken from the current plan before the room changes; a
                            // table without one is placed in the middle of the new room.
                            val pos = at[t.id] ?: Tables.Pos(plan.w / 2, plan.h / 2)
                            // Each table centre is kept at least half the table's size from every
                            // edge, then snapped to half units. In a 10-wide room a 3-wide table
                            // at x 9.5 moves to 8.5.
                            t.copy(pos = Tables.Pos(
                                (inside(pos.x, tw / 2, plan.w) * 2).roundToLong() / 2.0,
                                (inside(pos.y, th / 2, plan.h) * 2).roundToLong() / 2.0))
                        },
                        features = cur.features?.map {
                            // A feature larger than the new room is cut to the room's size, then
                            // moved so it lies fully inside.
                            val bw = minOf(it.w, plan.w)
                            val bh = minOf(it.h, plan.h)
                            it.copy(x = it.x.coerceIn(0.0, plan.w - bw),
                                y = it.y.coerceIn(0.0, plan.h - bh),
                                w = bw, h = bh)
                        }
                    ))
                }
            })
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
            // Picks the next number whose id and name are both unused. It then scans rows from
            // (2.5, 2.5) in 1-unit steps for a point more than 3.5 units from every table centre
            // on x or y, falling back to the middle of the room. The new table seats 4 and is
            // selected.
            PillButton("Add a table", "plus", true, onClick = {
                var n = d.tables.size + 1
                while (d.tables.any { it.id == "t$n" || it.name == "$n" }) n++
                val taken = Tables.positions(d)
                var spot = Tables.Pos(p.w / 2, p.h / 2)
                var y = 2.5
                loop@ while (y < p.h - 1.5) {
                    var x = 2.5
                    while (x < p.w - 1.5) {
                        if (taken.values.all { abs(it.x - x) > 3.5 || abs(it.y - y) > 3.5 }) {
                            spot = Tables.Pos(x, y); break@loop
                        }
                        x += 1.0
                    }
                    y += 1.0
                }
                set(d.copy(tables = d.tables + Tables.Table("t$n", "$n", 4, emptyList(), pos = spot)))
                selected = "t$n"
            })
            T("Add to the room", Look.inter(12.5f, W.Medium), Look.ink3,
                Modifier.padding(start = 10.dp))
            for (k in listOf("counter", "kitchen", "entrance", "window", "bar", "wall", "label")) {
                // Each kind has a default size and top-left corner tied to the room; on a 24 by 16
                // room a counter is 8 by 2 at (15.5, 0.5).
                val (w, h, x, y) = when (k) {
                    "counter" -> listOf(8.0, 2.0, p.w - 8.5, 0.5)
                    "bar" -> listOf(6.0, 1.5, p.w / 2 - 3.0, 1.0)
                    "entrance" -> listOf(4.0, 0.8, p.w / 2 - 2.0, p.h - 0.8)
                    "kitchen" -> listOf(6.0, 3.0, p.w - 6.5, 0.5)
                    "window" -> listOf(0.6, maxOf(4.0, p.h - 4), 0.0, 2.0)
                    "wall" -> listOf(0.5, 6.0, p.w / 2, p.h / 2 - 3)
                    else -> listOf(4.0, 1.0, p.w / 2 - 2, p.h / 2)
                }
                // The id is the first unused "f" followed by a number. Only a label feature starts
                // with text. The new feature is selected with its "f:" key.
                PillButton(Tables.featureWords(k), onClick = {
                    var n = (d.features ?: emptyList()).size + 1
                    while ((d.features ?: emptyList()).any { it.id == "f$n" }) n++
                    set(d.copy(features = (d.features ?: emptyList()) + Tables.Feature(
                        "f$n", k, if (k == "label") "Label" else "", x, y, w, h)))
                    selected = "f:f$n"
                })
            }
        }
        // The key picks either a table editor or, with its "f:" prefix, a feature editor.
        selected?.let { key ->
            d.tables.indexOfFirst { it.id == key }.takeIf { it >= 0 }?.let { i ->
                TableEditor(d, d.tables[i], { set(it) }, i, { selected = null })
            }
            (d.features ?: emptyList()).indexOfFirst { "f:${it.id}" == key }
                .takeIf { key.startsWith("f:") && it >= 0 }?.let { i ->
                FeatureEditor(d, i, { set(it) }, { selected = null })
            }
        }

        SectionTitle("How long a table is held")
        BCard(pad = 20f) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(12f))) {
                // The last tier is shown as the bigger groups. Earlier tiers show their upTo, or 2
                // or 4 when it is missing.
                d.lengths.forEachIndexed { i, l ->
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.CenterVertically) {
                        val last = i == d.lengths.lastIndex
                        T(
                            if (last) "Bigger groups" else if (i == 0) "Up to ${l.upTo ?: 2} people" else "Up to ${l.upTo ?: 4} people",
                            Look.inter(14f), Look.ink, Modifier.width(sdp(150f)))
                        // A tier's hold runs from 15 to 480 minutes in steps of 15.
                        TCount(l.minutes, 15..480, " min", 15) { v ->
                            set(d.copy(lengths = d.lengths.mapIndexed { j, x ->
                                if (j == i) x.copy(minutes = v) else x
                            }))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.CenterVertically) {
                    T("Reset between bookings", Look.inter(14f), Look.ink, Modifier.width(sdp(150f)))
                    // Time between bookings, 0 to 60 minutes in steps of 5.
                    TCount(d.turnover, 0..60, " min", 5) { set(d.copy(turnover = it)) }
                }
            }
        }

        SectionTitle("Deposits")
        BCard(pad = 20f) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(12f))) {
                val dep = d.deposit
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T(
                        if (dep.on) "Bigger groups pay by text link. Unpaid in time, the table is let go."
                        else "No deposits.",
                        Look.inter(13.5f), Look.ink2, Modifier.weight(1f))
                    B3Toggle(dep.on, flip = { set(d.copy(deposit = dep.copy(on = !dep.on))) })
                }
                if (dep.on) {
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(22f)), verticalAlignment = Alignment.Top) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Label("Per person")
                            // Shown in whole dollars: 1050 cents shows as 10, because of integer
                            // division. A change is stored back as the dollar amount times 100.
                            TCount(dep.perPerson / 100, 1..200, " dollars", 5) {
                                set(d.copy(deposit = dep.copy(perPerson = it * 100)))
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Label("From a party of")
                            TCount(dep.fromSize, 1..40) {
                                set(d.copy(deposit = dep.copy(fromSize = it)))
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Label("Time to pay")
                            TCount(dep.payWithinMinutes, 5..240, " min", 5) {
                                set(d.copy(deposit = dep.copy(payWithinMinutes = it)))
                            }
                        }
                    }
                    // The example uses the smallest paying party: 6 guests at 1000 cents shows the
                    // money for 6000 cents.
                    T(
                        "A party of ${dep.fromSize} pays ${Tables.money((dep.fromSize * dep.perPerson).toDouble())}, " +
                            "within ${dep.payWithinMinutes} minutes.",
                        Look.inter(13f), Look.ink3)
                }
            }
        }
    }
}

/**
 * Every route opened from the main page goes back to "Tables", and closing it bumps round so the
 * main page reloads at once.
 */
private fun tablesPageRoute(b: Business, moment: ZonedDateTime, round: MutableState<Int>, r: TRoute) {
    val back = "Tables"
    go(b, r, back, moment) { round.value++ }
}

// Rounds to the nearest half unit.
private fun roundToHalf(v: Float): Double = Math.round(v * 2.0) / 2.0

/**
 * In edit mode, lets the item [key] be dragged: on release the dragged position is clamped to
 * the plan, snapped to half units and handed to [move]. Outside edit mode this is a plain
 * [Modifier].
 */
private fun dragModifier(
    editing: Boolean, p: Tables.Plan,
    dragging: MutableState<String?>, shift: MutableState<Offset>, uPx: Float,
    move: (String, Tables.Pos) -> Unit,
    key: String, from: Tables.Pos, w: Double, h: Double, corner: Boolean,
): Modifier = if (!editing) Modifier else Modifier.pointerInput(key, from, w, h, p) {
    // onDragEnd converts the pixel shift to plan units, so a 30 px drag at 20 px per unit moves
    // the item 1.5 units.
    detectDragGestures(
        onDragStart = { dragging.value = key; shift.value = Offset.Zero },
        onDragEnd = {
            var x = from.x + shift.value.x / uPx
            var y = from.y + shift.value.y / uPx
            if (corner) { // the position is the top-left corner
                // Features are placed by their corner and kept fully inside the room. maxOf keeps
                // the upper bound at or above the lower one when the item is bigger than the room,
                // since coerceIn throws when the minimum exceeds the maximum.
                x = x.coerceIn(0.0, maxOf(0.0, p.w - w))
                y = y.coerceIn(0.0, maxOf(0.0, p.h - h))
            } else { // the position is the centre
                // Tables are placed by their centre, so their centre is kept half a size from each
                // edge.
                x = x.coerceIn(w / 2, maxOf(w / 2, p.w - w / 2))
                y = y.coerceIn(h / 2, maxOf(h / 2, p.h - h / 2))
            }
            move(key, Tables.Pos(
                Math.round(x * 2) / 2.0, Math.round(y * 2) / 2.0))
            dragging.value = null; shift.value = Offset.Zero
        },
        onDragCancel = { dragging.value = null; shift.value = Offset.Zero },
    ) { change, amount -> change.consume(); shift.value += amount }
}

/** The on-screen rect of a feature, honouring edit-mode resize overrides. */
private fun featureRect(
    growing: MutableState<String?>, p: Tables.Plan, grow: MutableState<Sides>, f: Tables.Feature,
): Rect {
    // A feature's rect runs from its corner by its size. While it is being resized, it may shrink
    // to 0.5 units.
    val r = Rect(f.x.toFloat(), f.y.toFloat(), (f.x + f.w).toFloat(), (f.y + f.h).toFloat())
    return if (growing.value == "f:${f.id}") grownRect(p, grow, r, 0.5) else r
}

/** The on-screen rect of a table, honouring edit-mode resize overrides. */
private fun tableRect(
    growing: MutableState<String?>, p: Tables.Plan, grow: MutableState<Sides>, t: Tables.Table, at: Tables.Pos,
): Rect {
    // A table's rect is centred on its position. While it is being resized, its span stays between
    // 1 and 40 units.
    val (w, h) = Tables.size(t)
    val r = Rect(
        (at.x - w / 2).toFloat(), (at.y - h / 2).toFloat(),
        (at.x + w / 2).toFloat(), (at.y + h / 2).toFloat(),
    )
    return if (growing.value == t.id) grownRect(p, grow, r, 1.0, 40.0) else r
}

/**
 * Returns [r] with the pending side offsets in [grow] applied, kept inside the plan and
 * to a span between [least] and [most].
 */
private fun grownRect(p: Tables.Plan, grow: MutableState<Sides>, r: Rect, least: Double, most: Double = Double.MAX_VALUE): Rect {
    // Each edge takes its pending offset and is kept inside the room.
    var left = maxOf(0.0, r.left + grow.value.left)
    var top = maxOf(0.0, r.top + grow.value.top)
    var right = minOf(p.w, r.right + grow.value.right)
    var bottom = minOf(p.h, r.bottom + grow.value.bottom)
    // If the left edge is being moved, the right edge stays and the left is pulled back into the
    // span limits; otherwise the right edge moves. A rect from 2 to 5 with left grown by 2.5 and
    // least 1 ends with left 4.0.
    if (grow.value.left != 0.0) left = minOf(maxOf(left, right - most), right - least)
    else right = maxOf(minOf(right, left + most), left + least)
    if (grow.value.top != 0.0) top = minOf(maxOf(top, bottom - most), bottom - least)
    else bottom = maxOf(minOf(bottom, top + most), top + least)
    return Rect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
}

/**
 * Opens a booking over a table page; closing it bumps that page's round counter.
 */
private fun openBooking(table: Tables.Table?, round: MutableState<Int>, b: Business, id: String) {
    open("Table ${table?.name ?: ""}", { round.value++ }) { BookingPage(b, id) }
}

/**
 * One booking action button. The click handler is remembered by title, scope, booking and verb,
 * and it runs bookingActAction.
 */
@Composable
private fun bookingAct(
    scope: CoroutineScope, bk: Tables.Booking, working: MutableState<String?>,
    problem: MutableState<String?>, round: MutableState<Int>,
    title: String, icon: String, verb: String, on: Boolean = false,
) = PillButton(
    title, icon, on = on,
    onClick = remember(title, scope, bk, verb) {
        { bookingActAction(title, scope, working, bk, verb, problem, round) }
    },
)

/**
 * These getters and setters wrap MutableState reads and writes, so helpers outside the composables
 * can share state with the page that owns it.
 */
private fun bookingPageMoving(moving: MutableState<Boolean>): Boolean {
    return moving.value
}

private fun setBookingPageMoving(moving: MutableState<Boolean>, value: Boolean) {
    moving.value = value
}

internal fun bookingPageRound(round: MutableState<Int>): Int {
    return round.value
}

internal fun setBookingPageRound(round: MutableState<Int>, value: Int) {
    round.value = value
}

internal fun moveBookingDay(day: MutableState<ZonedDateTime>): ZonedDateTime {
    return day.value
}

internal fun setMoveBookingDay(day: MutableState<ZonedDateTime>, value: ZonedDateTime) {
    day.value = value
}

internal fun moveBookingTimes(times: MutableState<Tables.Times?>): Tables.Times? {
    return times.value
}

private fun setMoveBookingTimes(times: MutableState<Tables.Times?>, value: Tables.Times?) {
    times.value = value
}

internal fun moveBookingProblem(problem: MutableState<String?>): String? {
    return problem.value
}

internal fun setMoveBookingProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

internal fun moveBookingSaving(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

internal fun setMoveBookingSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

// Horizontal position of time t: the name column width plus t's share (clamped to 0..1) of the span after a.
private fun dayTimelineOffset(nameW: Dp, w: Dp, a: ZonedDateTime, span: Double, t: ZonedDateTime): Dp {
    // Places t by its share of the span, clamped, after the name column. With a 12-hour span
    // (43200 s), a time 3 hours after a sits a quarter of the way across; times outside the span
    // are pinned to the ends.
    val f = (Duration.between(a, t).seconds / span).coerceIn(0.0, 1.0).toFloat()
    return nameW + w * f
}

private fun dayTimelineStart(start: MutableState<ZonedDateTime>): ZonedDateTime {
    return start.value
}

private fun setDayTimelineStart(start: MutableState<ZonedDateTime>, value: ZonedDateTime) {
    start.value = value
}

private fun dayTimelineGot(got: MutableState<Tables.Day?>): Tables.Day? {
    return got.value
}

private fun setDayTimelineGot(got: MutableState<Tables.Day?>, value: Tables.Day?) {
    got.value = value
}

private fun dayTimelineProblem(problem: MutableState<String?>): String? {
    return problem.value
}

private fun setDayTimelineProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun dayTimelineRound(round: MutableState<Int>): Int {
    return round.value
}

private fun setDayTimelineRound(round: MutableState<Int>, value: Int) {
    round.value = value
}

private fun bookingsListGot(got: MutableState<Tables.Day?>): Tables.Day? {
    return got.value
}

private fun setBookingsListGot(got: MutableState<Tables.Day?>, value: Tables.Day?) {
    got.value = value
}

private fun bookingsListProblem(problem: MutableState<String?>): String? {
    return problem.value
}

private fun setBookingsListProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun bookingsListRound(round: MutableState<Int>): Int {
    return round.value
}

private fun setBookingsListRound(round: MutableState<Int>, value: Int) {
    round.value = value
}

private fun newBookingDay(day: MutableState<ZonedDateTime?>): ZonedDateTime? {
    return day.value
}

private fun setNewBookingDay(day: MutableState<ZonedDateTime?>, value: ZonedDateTime?) {
    day.value = value
}

private fun newBookingSize(size: MutableState<Int>): Int {
    return size.value
}

private fun setNewBookingSize(size: MutableState<Int>, value: Int) {
    size.value = value
}

private fun newBookingTimes(times: MutableState<Tables.Times?>): Tables.Times? {
    return times.value
}

private fun setNewBookingTimes(times: MutableState<Tables.Times?>, value: Tables.Times?) {
    times.value = value
}

private fun newBookingPicked(picked: MutableState<Tables.FreeTime?>): Tables.FreeTime? {
    return picked.value
}

private fun setNewBookingPicked(picked: MutableState<Tables.FreeTime?>, value: Tables.FreeTime?) {
    picked.value = value
}

private fun newBookingName(name: MutableState<String>): String {
    return name.value
}

private fun setNewBookingName(name: MutableState<String>, value: String) {
    name.value = value
}

private fun newBookingPhone(phone: MutableState<String>): String {
    return phone.value
}

private fun setNewBookingPhone(phone: MutableState<String>, value: String) {
    phone.value = value
}

private fun newBookingNotes(notes: MutableState<String>): String {
    return notes.value
}

private fun setNewBookingNotes(notes: MutableState<String>, value: String) {
    notes.value = value
}

private fun newBookingProblem(problem: MutableState<String?>): String? {
    return problem.value
}

private fun setNewBookingProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun newBookingSaving(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

private fun setNewBookingSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun newBookingMade(made: MutableState<Tables.Booking?>): Tables.Booking? {
    return made.value
}

private fun setNewBookingMade(made: MutableState<Tables.Booking?>, value: Tables.Booking?) {
    made.value = value
}

private fun bookNewBooking(
    scope: CoroutineScope,
    picked: MutableState<Tables.FreeTime?>,
    saving: MutableState<Boolean>,
    phone: MutableState<String>,
    table: String?,
    name: MutableState<String>,
    size: MutableState<Int>,
    notes: MutableState<String>,
    made: MutableState<Tables.Booking?>,
    problem: MutableState<String?>
) {
    try {
        // Does nothing until a time has been picked.
        val p = newBookingPicked(picked) ?: return
        setNewBookingSaving(saving, true)
        // Keep only digits and '+', and turn a leading 0 into the +61 country code.
        val mobile = newBookingPhone(phone).filter { it.isDigit() || it == '+' }
        // A leading 0 becomes +61, so "0412 345 678" ends as "+61412345678". An empty result is
        // sent as no phone.
        val e164 = if (mobile.startsWith("0")) "+61" + mobile.drop(1) else mobile
        scope.launch {
            // The name is trimmed. Notes go as typed, and book leaves them out when empty. A
            // chosen table is sent as a one-item list.
            val b = Tables.book(
                name = newBookingName(name).trim(),
                phone = e164.ifEmpty { null },
                size = newBookingSize(size),
                at = p.at,
                notes = newBookingNotes(notes),
                tables = table?.let { listOf(it) })
            val oops = b.exceptionOrNull()
            if (oops != null) {
                setNewBookingProblem(problem, oops.message)
            } else {
                setNewBookingMade(made, b.getOrNull())
            }
            // saving is cleared after both success and failure, so the button comes back either
            // way.
            setNewBookingSaving(saving, false)
        }
    } catch (t: Throwable) {
        // Anything thrown while starting the booking is thrown again unchanged.
        throw rethrow(t)
    }
}



/**
 * The room with its features and tables laid over it. Editing adds the plan grid,
 * dragging, resize grips on the selection and a size readout while resizing.
 */
@Composable
private fun BoxWithConstraintsScope.FloorPlanBody(
    plan: Tables.Plan,
    tallest: Float?,
    settings: Tables.Settings,
    editing: Boolean,
    roomGrow: MutableState<Offset?>,
    heldU: MutableState<Float>,
    selected: String?,
    tap: (String) -> Unit,
    dragging: MutableState<String?>,
    shift: MutableState<Offset>,
    growing: MutableState<String?>,
    grow: MutableState<Sides>,
    move: (String, Tables.Pos) -> Unit,
    spots: Map<String, Tables.Spot>,
    next: Map<String, Tables.Booking>,
    now: ZonedDateTime,
    live: Boolean,
    resize: (String, Tables.Pos, Double, Double) -> Unit,
    resizeRoom: (Tables.Plan) -> Unit,
) {
    // The scale in dp per plan unit is the tighter of the width fit and the height cap: 960 dp
    // over 24 units gives 40, a 560 cap over 16 units gives 35, so u is 35.
    val fit = minOf(maxWidth.value / plan.w.toFloat(), (tallest ?: Float.MAX_VALUE) / plan.h.toFloat())
    val grown = roomGrow.value
    // While the room grips are dragged, the preview room is rounded to whole units and held
    // between 8 and 60 wide and 6 and 40 high.
    val p = if (grown != null)
        Tables.Plan((plan.w + grown.x).roundToInt().toDouble().coerceIn(8.0, 60.0),
            (plan.h + grown.y).roundToInt().toDouble().coerceIn(6.0, 40.0))
    else plan
    // While the room is being resized, keep the held scale instead of refitting.
    val u = if (roomGrow.value != null) heldU.value else fit
    val uDp = u.dp
    val density = LocalDensity.current
    // The same scale in pixels, which gestures use to turn drag distances into plan units.
    val uPx = with(density) { uDp.toPx() }
    // Positions are worked out once per composition and used for drawing, grips and resizing.
    val pos = Tables.positions(settings)
    val edgeColour = Look.ink2.copy(alpha = 0.55f)
    val gridColour = Look.rule
    val sheet = Look.sheet

    Box(
        Modifier
            .size(uDp * p.w.toFloat(), uDp * p.h.toFloat())
            .background(sheet, RoundedCornerShape(14.dp))
            .drawBehind {
                // Grid lines fall at every whole unit inside the room and are drawn only while
                // editing.
                if (editing) {
                    var x = 1.0
                    while (x < p.w) {
                        drawLine(gridColour, Offset((x * uPx).toFloat(), 0f),
                            Offset((x * uPx).toFloat(), size.height), strokeWidth = 0.6.dp.toPx())
                        x += 1.0
                    }
                    var y = 1.0
                    while (y < p.h) {
                        drawLine(gridColour, Offset(0f, (y * uPx).toFloat()),
                            Offset(size.width, (y * uPx).toFloat()), strokeWidth = 0.6.dp.toPx())
                        y += 1.0
                    }
                }
                // The room's outline is drawn inside its bounds, 3 dp thick with a 14 dp corner.
                val corner = 14.dp.toPx(); val inset = 3.dp.toPx()
                drawRoundRect(
                    edgeColour,
                    topLeft = Offset(1.5.dp.toPx(), 1.5.dp.toPx()),
                    size = Size(size.width - inset, size.height - inset),
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(width = inset),
                )
            },
    ) {
        // Features under the tables, tap to select while editing.
        settings.features?.forEach { f ->
            val key = "f:${f.id}"
            // Only the item being dragged follows the finger; its pixel shift is turned into dp
            // for the offset.
            val dd = if (dragging.value == key) shift.value else Offset.Zero
            val ddDp = Offset(density.run { dd.x.toDp() }.value, density.run { dd.y.toDp() }.value)
            // The drawn rect includes any pending resize, so the feature grows under the grip
            // before it is saved.
            val r = featureRect(growing, p, grow, f)
            Box(
                Modifier
                    .offset((r.left * u + ddDp.x).dp, (r.top * u + ddDp.y).dp)
                    .size(((r.right - r.left) * u).dp, ((r.bottom - r.top) * u).dp)
                    .then(dragModifier(editing, p, dragging, shift, uPx, move, key, Tables.Pos(f.x, f.y),
                        (r.right - r.left).toDouble(), (r.bottom - r.top).toDouble(), corner = true))
                    .then(if (editing) Modifier.press(onClick = { tap(key) }) else Modifier),
            ) { FeatureBox(f, u, chosen = selected == key) }
        }

        settings.tables.forEach { t ->
            val at = pos[t.id] ?: Tables.Pos(p.w / 2, p.h / 2)
            val dd = if (dragging.value == t.id) shift.value else Offset.Zero
            val ddDp = Offset(density.run { dd.x.toDp() }.value, density.run { dd.y.toDp() }.value)
            val r = tableRect(growing, p, grow, t, at)
            Box(
                Modifier
                    .offset((r.left * u + ddDp.x).dp, (r.top * u + ddDp.y).dp)
                    .size(((r.right - r.left) * u).dp, ((r.bottom - r.top) * u).dp)
                    .then(dragModifier(editing, p, dragging, shift, uPx, move, t.id, at,
                        (r.right - r.left).toDouble(), (r.bottom - r.top).toDouble(), corner = false))
                    .press(onClick = { tap(t.id) }),
            ) {
                // While editing, tables show no state or booking. On the live plan a table with no
                // state entry shows as Free.
                PlanTable(
                    t = t,
                    spot = if (editing) null else spots[t.id] ?: Tables.Spot.Free,
                    booking = if (editing) null else next[t.id],
                    u = u,
                    now = now,
                    live = live,
                    selected = selected == t.id,
                )
            }
        }

        // Resize grips on the selected item (not while dragging).
        if (editing && dragging.value == null && selected != null) {
            // Grips appear only for the selected item, and only while nothing is being dragged.
            val key = selected
            val f = settings.features.orEmpty().firstOrNull { "f:${it.id}" == key }
            val t = settings.tables.firstOrNull { it.id == key }
            val rect = run {
                if (f != null) return@run featureRect(growing, p, grow, f)
                if (t != null) { val at = pos[t.id] ?: Tables.Pos(p.w / 2, p.h / 2); return@run tableRect(growing, p, grow, t, at) }
                null
            }
            if (rect != null) {
                // Table tiles are drawn inset by 0.32 units inside their box, so the table grips
                // move inward by the same amount to sit on the visible edge.
                val inset = if (t != null) 0.32f * u else 0f
                Grip.entries.forEach { g ->
                    val x = rect.left * u + (rect.right - rect.left) * u * g.fx + (if (g.fx == 0f) inset else if (g.fx == 1f) -inset else 0f)
                    val y = rect.top * u + (rect.bottom - rect.top) * u * g.fy + (if (g.fy == 0f) inset else if (g.fy == 1f) -inset else 0f)
                    // The grip is keyed to the item and plan, so its drag restarts when the
                    // selection or room changes.
                    GripKnob(
                        g = g, small = true, x = x, y = y,
                        keys = arrayOf(key, g, f, t, p),
                        start = { growing.value = key; grow.value = Sides() },
                        moved = { d ->
                            val dx = if (g.fx == 0.5f) 0f else d.x / uPx
                            val dy = if (g.fy == 0.5f) 0f else d.y / uPx
                            // d is the whole drag so far; each edge the grip touches moves by it.
                            grow.value = Sides(if (g.l) dx.toDouble() else 0.0, if (g.t) dy.toDouble() else 0.0, if (g.r) dx.toDouble() else 0.0, if (g.b) dy.toDouble() else 0.0)
                        },
                        ended = {
                            val done = if (f != null) featureRect(growing, p, grow, f)
                                else if (t != null) tableRect(growing, p, grow, t, pos[t.id] ?: Tables.Pos(p.w / 2, p.h / 2))
                                else null
                            if (done != null) {
                                // Features are placed by their top-left corner, tables by their centre.
                                resize(key, if (f != null) Tables.Pos(done.left.toDouble(), done.top.toDouble())
                                    else Tables.Pos(done.center.x.toDouble(), done.center.y.toDouble()),
                                    (done.right - done.left).toDouble(), (done.bottom - done.top).toDouble())
                            }
                            growing.value = null
                            grow.value = Sides()
                        },
                    )
                }
                // Size readout beside the selected item while it is being resized.
                if (growing.value == key) {
                    // Shows the size as it is being dragged, for example "3 × 1.5".
                    val s = "${words(rect.right - rect.left)} × ${words(rect.bottom - rect.top)}"
                    SizeTag("$s", rect.right * u + 8f, rect.bottom * u + 6f)
                }
            }
        }

        // Grips on the room itself, and a size readout while it is being resized.
        if (editing) {
            // The room grows or shrinks from its right and bottom edges only, so its top-left
            // corner stays fixed.
            listOf(Grip.Right, Grip.Bottom, Grip.BottomRight).forEach { g ->
                val x = p.w * u * g.fx; val y = p.h * u * g.fy
                GripKnob(
                    g = g, small = false,
                    x = x.toFloat(), y = y.toFloat(),
                    keys = arrayOf("room", g, plan),
                    start = { heldU.value = fit; roomGrow.value = Offset.Zero },
                    moved = { d ->
                        val cell = with(density) { heldU.value.dp.toPx() }
                        // d is the whole drag so far, so it replaces the growth rather than adding to it.
                        roomGrow.value = Offset(if (g.fx == 1f) d.x / cell else 0f, if (g.fy == 1f) d.y / cell else 0f)
                    },
                    ended = {
                        val held = roomGrow.value
                        if (held != null) {
                            // Applies the same rounding and limits as the preview, so the saved
                            // room matches what was shown. A 24-wide room dragged 100 px at 40 px
                            // per unit becomes 26.5, rounded to 27.
                            resizeRoom(Tables.Plan((plan.w + held.x).roundToInt().toDouble().coerceIn(8.0, 60.0),
                                (plan.h + held.y).roundToInt().toDouble().coerceIn(6.0, 40.0)))
                        }
                        roomGrow.value = null
                    },
                )
            }
            // The readout sits below the room's bottom-right corner while the room is being
            // resized.
            if (roomGrow.value != null) {
                SizeTag("Room ${p.w.toInt()} × ${p.h.toInt()}",
                    x = (p.w * u).toFloat() - 120f, y = (p.h * u).toFloat() + 10f)
            }
        }
    }
}

// These members are declared elsewhere in the file:
//   private val Oval: GenericShape
//   private fun FitText(text: String, style: TextStyle, color: Color)
//   private fun detail(spot: Tables.Spot, next: Tables.Booking?, now: ZonedDateTime, small: Boolean): String?
//   private fun openBooking(table: Tables.Table, round: MutableState<Int>, business: Business, id: String)

// ── A single table cell on the seat plan ─────────────────────────────
@Composable
private fun BoxWithConstraintsScope.planTableCell(
    unit: Float,
    table: Tables.Table,
    round: Boolean,
    fill: Color,
    chosen: Boolean,
    edge: Color,
    hover: State<Boolean>,
    ink: Color,
    word: String,
    spot: Tables.Spot?,
    next: Tables.Booking?,
    now: ZonedDateTime,
) {
    // The cell's width in plan units, used below to decide whether the detail line has room.
    val wU = maxWidth.value / unit

    // Chair size in dp and the muted colour the chairs are drawn in.
    val c = unit * 0.55f
    val chair = Look.rule2
    Box(Modifier.fillMaxSize().drawBehind {
        // Chair points are gathered in pixels first and then all drawn the same way.
        val cPx = c.dp.toPx(); val w = size.width; val h = size.height
        val pts = ArrayList<Offset>()
        val n = table.seats
        // Round tables have their chairs spaced evenly round an ellipse starting at the top, so
        // four seats sit top, right, bottom and left.
        if (round) {
            val rx = w / 2 - cPx * 0.45f; val ry = h / 2 - cPx * 0.45f
            for (i in 0 until n) {
                val a = i.toDouble() / n * 2 * Math.PI - Math.PI / 2
                pts += Offset((w / 2 + rx * kotlin.math.cos(a)).toFloat(), (h / 2 + ry * kotlin.math.sin(a)).toFloat())
            }
        } else {
            // Rectangle: chairs run along the longer edge; a square cell counts as wide
            // unless the table is rotated by 90.
            val horiz = w > h || (w == h && table.rot != 90)
            val along = if (horiz) w else h
            // An odd seat goes on the first side: 5 seats give 3 on the first side and 2 on the
            // opposite one.
            val perSide = n / 2 ; val extra = n - perSide * 2
            val uPx = unit.dp.toPx()
            // Two opposite sides; an odd chair goes on the first side.
            for (side in 0..1) {
                val count = perSide + if (side == 0) extra else 0
                for (i in 0 until count) {
                    // Chairs are spaced evenly along the side, leaving 0.4 units clear at each
                    // end.
                    val t = (i + 0.5f) / Math.max(1, count) * (along - uPx * 0.8f) + uPx * 0.4f
                    // The first side is the top or left edge, and the second is the opposite edge,
                    // each set in by just under half a chair.
                    val e = if (side == 0) cPx * 0.45f else (if (horiz) h else w) - cPx * 0.45f
                    pts += if (horiz) Offset(t, e) else Offset(e, t)
                }
            }
        }
        // Each chair is a small rounded square centred on its point.
        pts.forEach { c0 ->
            val x = c0.x - cPx / 2
            val y = c0.y - cPx / 2
            drawRoundRect(
                chair, Offset(x, y), Size(cPx, cPx),
                cornerRadius = CornerRadius(cPx * 0.30f),
            )
        }
    })
    // Round tables use the ellipse; other shapes get corners rounded to 0.35 units.
    val shape: Shape = if (round) Oval else RoundedCornerShape((unit * 0.35f).dp)
    // The tile sits 0.32 units inside the cell, leaving room for the chairs behind it. Its border
    // thickens when it is selected or hovered.
    Box(
        Modifier.fillMaxSize().padding((unit * 0.32f).dp).background(fill, shape)
            .border(if (chosen || hover.value) 2.5.dp else 1.5.dp, edge, shape),
    )
    // Font sizes grow with the scale but are held between fixed limits, so text stays readable on
    // small and large plans.
    Column(Modifier.fillMaxSize().padding(horizontal = (unit * 0.4f).dp), verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        T(
            table.name,
            Look.inter(min(24f, max(12f, unit * 0.62f)), W.Black, tracking = -0.4f),
            color = ink, maxLines = 1, softWrap = false,
        )
        FitText(word, Look.inter(min(13f, max(9f, unit * 0.32f)), W.Bold), color = ink.copy(alpha = 0.9f))
        // In small cells the detail line is only shown when there is a next booking.
        val crammed = wU <= 2.7f
        detail(spot, next, now, crammed)?.let {
            // In a crammed cell, the detail line is dropped unless there is a next booking.
            if (!(crammed && next == null)) FitText(it, Look.inter(min(12f, max(8.5f, unit * 0.28f))), color = ink.copy(alpha = 0.75f))
        }
    }
}

// ── Tapping a booking opens it on its table ──────────────────────────
private fun bookingClick(bk: Tables.Booking, table: Tables.Table, round: MutableState<Int>, b: Business): () -> Unit = {
    openBooking(table, round, b, bk.id)
}

/** Lists a table's bookings for the day, separated by hairlines. */
@Composable
private fun ColumnScope.DayBookings(mine: List<Tables.Booking>, d: Tables.Day, day: MutableState<ZonedDateTime>, table: Tables.Table, b: Business, round: MutableState<Int>) {
  // With no bookings, tell a closed day apart from an open one that is empty.
  if (mine.isEmpty()) T(if (Tables.open(day.value, d.hours) != null) "Nothing booked." else "Closed that day.", Look.inter(14f), Look.ink3)
  // Tapping a row opens the booking over the table page and bumps round when it closes.
  for ((i, bk) in mine.withIndex()) {
    if (i > 0) BHairline()
    BookingRow(bk) { openBooking(table, round, b, bk.id) }
  }
}

/** Marks the move as saving and starts moving the booking to the picked free time. */
internal fun launchMove(scope: CoroutineScope, saving: MutableState<Boolean>, bk: Tables.Booking, done: () -> Unit, problem: MutableState<String?>, t: Tables.FreeTime) {
  // Set before the coroutine starts, so the button reads as saving at once.
  saving.value = true
  scope.launch {
    // move returns an error message, which is thrown here so runCatching sends it to onFailure.
    runCatching { Tables.move(bk.id, t.at)?.let { throw Exception(it) } }
      .onSuccess { done() }
      .onFailure { problem.value = it.message }

    // saving is cleared after both success and failure.
    saving.value = false
  }
}

// The day timeline's body: hour rules with their labels, the "now" line on today,
// then one lane per table with its live bookings as tappable blocks.
@Composable
internal fun BoxWithConstraintsScope.DayTimelineGrid(
    rows: Int,
    hours: List<ZonedDateTime>,
    nowTick: Instant,
    d: Tables.Day,
    a: ZonedDateTime,
    span: Double,
    startState: MutableState<ZonedDateTime>,
    b: Business,
    roundState: MutableState<Int>,
) {
    // The lane names take a fixed column, and the rest of the width is the time axis.
    val nameW = sdp(64f)
    val w = maxWidth - nameW
    // The rules cover a 24-unit header plus 44 scaled units per table lane.
    val lineH = sdp(rows * 44f + 24f)
    // A rule is drawn at every hour on the list.
    hours.forEachIndexed { i, h ->
        Box(Modifier.offset(x = dayTimelineOffset(nameW, w, a, span, h)).width(1.dp).height(lineH).background(Look.rule))
        // The last hour gets a rule but no label.
        if (i < hours.size - 1) {
            T(
                Tables.fmt(h, "ha").lowercase(),
                Look.inter(11.5f, W.Medium),
                Look.ink3,
                Modifier.offset(x = dayTimelineOffset(nameW, w, a, span, h) + 4.dp),
            )
        }
    }
    // The now line is drawn only when the timeline's start is today; it is keyed to nowTick so it
    // moves over time.
    if (Tables.sameDay(startState.value, Tables.now())) {
        key(nowTick) {
            Box(
                Modifier.offset(x = dayTimelineOffset(nameW, w, a, span, Tables.now())).width(2.dp).height(lineH)
                    .background(Look.bad.copy(alpha = 0.7f))
            )
        }
    }
    // Each lane sits 44 scaled units below the previous one, under the header.
    d.settings.tables.forEachIndexed { i, t ->
        val y = sdp(24f + i * 44f)
        T("Table " + t.name, Look.inter(13f, W.Semibold), Look.ink, Modifier.width(nameW).offset(y = y + sdp(12f)), 1)
        // Cancelled bookings, and those released for an unpaid deposit, are left out. Each block
        // runs from start to end and is at least 24 dp wide.
        d.bookings
            .filter { it.tables.contains(t.id) && !listOf("cancelled", "released").contains(it.status) }
            .forEach { bk ->
                val x0 = dayTimelineOffset(nameW, w, a, span, Tables.start(bk))
                val x1 = dayTimelineOffset(nameW, w, a, span, Tables.end(bk))
                val (_, colour) = Tables.statusWords(bk.status)
                val seated = bk.status == "seated"
                Box(
                    Modifier.offset(x0 + 1.dp, y + sdp(4f))
                        .width(maxOf(24.dp, x1 - x0 - 2.dp))
                        .height(sdp(34f))
                        .press(onClick = remember(b, bk) {
                            {
                                // Opening a booking bumps the timeline's round when it closes, so
                                // the timeline reloads.
                                open("Day", { roundState.value = roundState.value + 1 }) {
                                    BookingPage(b, bk.id)
                                }
                            }
                        })
                        .background(Look.sheet, RoundedCornerShape(8.dp))
                        .background(if (seated) Look.ink else colour.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        .border(1.dp, if (seated) Look.ink else colour, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // First word of the name and the party size.
                    T(
                        bk.name.split(" ").first() + " \u00b7 " + bk.size,
                        Look.inter(12f, W.Semibold),
                        if (seated) Look.paper else Look.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
    }
}





// Editor for one table of the plan; every change goes out through [set]
// as a new copy of the settings with the table at index [i] replaced.
@Composable
private fun TableEditor(
    d: Tables.Settings,
    t: Tables.Table,
    set: (Tables.Settings) -> Unit,
    i: Int,
    done: () -> Unit,
) {
    // Every edit builds a new settings copy and hands it to set; nothing is saved until the page's
    // Save.
    BCard {
        Column(verticalArrangement = Arrangement.spacedBy(sdp(14f))) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(sdp(22f)),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Renames in the draft as each character is typed.
                TField("Table name", t.name, "12", 120f) { v ->
                    set(d.copy(tables = d.tables.toMutableList().also { it[i] = t.copy(name = v) }))
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Label("Seats")
                    TCount(t.seats, 1..40, set = { n ->
                        set(d.copy(tables = d.tables.toMutableList().also { it[i] = t.copy(seats = n) }))
                    })
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Label("Shape")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The current shape, saved or derived, is highlighted.
                        listOf("round", "square", "long").forEach { sh ->
                            TSegment(sh.replaceFirstChar { it.uppercase() }, Tables.shape(t) == sh) {
                                set(d.copy(tables = d.tables.toMutableList().also { it[i] = t.copy(shape = sh) }))
                            }
                        }
                    }
                }
                // Seat direction matters only for square and long tables. Across clears rot, and
                // Upright sets it to 90.
                if (Tables.shape(t) != "round") {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Label("Seats face")
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            TSegment("Across", t.rot != 90) {
                                set(d.copy(tables = d.tables.toMutableList().also { it[i] = t.copy(rot = null) }))
                            }
                            TSegment("Upright", t.rot == 90) {
                                set(d.copy(tables = d.tables.toMutableList().also { it[i] = t.copy(rot = 90) }))
                            }
                        }
                    }
                }
                // size() uses a saved size only when both w and h are set, so clearing w alone
                // brings back the size worked out from seats and shape.
                if (t.w != null) {
                    PillButton("Fit to seats", "arrow.uturn.backward", onClick = {
                        set(d.copy(tables = d.tables.toMutableList().also { it[i] = t.copy(w = null) }))
                    })
                }
                Spacer(Modifier.weight(1f))
                // Removing a table also removes its id from every other table's joins, then closes
                // the editor.
                PillButton("Remove table", "trash", onClick = {
                    set(d.copy(tables = d.tables.filterIndexed { k, _ -> k != i }
                        .map { x -> x.copy(joins = x.joins - t.id) }))
                    done()
                })
                PillButton("Done", "checkmark", onClick = { done() })
            }
            Label("Joins with")
            // Every other table is offered as a join.
            val others = d.tables.filter { it.id != t.id }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                others.chunked(10).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                        row.forEach { o ->
                            val joined = t.joins.contains(o.id) || o.joins.contains(t.id)
                            Box(
                                modifier = Modifier.weight(1f)
                                    .height(sdp(32f))
                                    .press {
                                        // A join may be recorded on either table; unjoining clears both sides.
                                        set(d.copy(tables = d.tables.map { x ->
                                            if (joined && x.id == t.id) {
                                                x.copy(joins = x.joins.filter { it != o.id })
                                            } else if (joined && x.id == o.id) {
                                                x.copy(joins = x.joins.filter { it != t.id })
                                            } else if (!joined && x.id == t.id) {
                                                x.copy(joins = x.joins + o.id)
                                            } else {
                                                x
                                            }
                                        }))
                                    }
                                    .background(
                                        if (joined) Look.accent else Look.rule,
                                        RoundedCornerShape(10.dp),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                T(
                                    o.name,
                                    Look.inter(13.5F, W.Semibold),
                                    if (joined) Look.onAccent else Look.ink,
                                    maxLines = 1,
                                )
                            }
                        }
                        // Pad short rows so every cell keeps the same width.
                        repeat(10 - row.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FeatureEditor(d: Tables.Settings, i: Int, set: (Tables.Settings) -> Unit, done: () -> Unit) {
    // With no feature list there is nothing to edit, so nothing is drawn.
    val fs = d.features ?: return
    val f = fs[i]
    BCard(20f) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(sdp(22f))) {
            // The prompt is the kind's display word, shown while the label is empty.
            TField("Label", f.label, Tables.featureWords(f.kind), 200f) {
                set(d.copy(features = fs.toMutableList().also { list -> list[i] = f.copy(label = it) }))
            }
            T(words(f.w.toFloat()) + " × " + words(f.h.toFloat()) + " · drag its handles to resize",
                Look.inter(13f), Look.ink3, Modifier.padding(bottom = 14.dp))
            Spacer(Modifier.weight(1f))
            // Removes the feature from the draft and closes the editor.
            PillButton("Remove", "trash") {
                set(d.copy(features = fs.filterIndexed { j, _ -> j != i }))
                done()
            }
            PillButton("Done", "checkmark") { done() }
        }
    }
}

@Composable
private fun NewBookingPage(b: Business, table: String?, from: ZonedDateTime) {
    // The day starts at the moment the page was opened with.
    var day by remember { mutableStateOf(from) }
    // Each field keeps its MutableState object as well as a delegate, because bookNewBooking takes
    // the objects.
    val sizeState = remember { mutableStateOf(2) }
    var size by sizeState
    var times by remember { mutableStateOf<Tables.Times?>(null) }
    val pickedState = remember { mutableStateOf<Tables.FreeTime?>(null) }
    var picked by pickedState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val notesState = remember { mutableStateOf("") }
    var notes by notesState
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val madeState = remember { mutableStateOf<Tables.Booking?>(null) }
    var made by madeState
    val scope = rememberCoroutineScope()

    // Books the picked time through the box; the card below shows what was booked.
    fun book() = bookNewBooking(scope, pickedState, savingState, phoneState, table, nameState, sizeState, notesState, madeState, problemState)

    // Reload the free times whenever the party size or the day changes.
    LaunchedEffect(size, Tables.ymd(day)) {
        // Changing size or day clears the picked time and the free times before the search runs
        // again.
        picked = null
        times = null
        Tables.times(size, day, table?.let { listOf(it) }).fold(
            onSuccess = {
                times = it
                problem = null
            },
            onFailure = { problem = it.message }
        )
    }

    TPage(b, 20.0f) {
        // With a table chosen, the title drops the first character of its id.
        T(
            table?.let { "Book table " + it.drop(1) } ?: "New booking",
            Look.inter(30.0f, W.Black, -0.9f),
            Look.ink
        )
        val m = made
        // After a booking is made, only the summary is shown and the form is gone.
        if (m != null) {
            BCard(22.0f) {
                Column(verticalArrangement = Arrangement.spacedBy(sdp(8.0f))) {
                    T(
                        "Booked: " + m.name + ", " + m.size + " " + (if (m.size == 1) "guest" else "guests"),
                        Look.inter(19.0f, W.Bold),
                        Look.ink
                    )
                    val st = Tables.start(m)
                    T(
                        Tables.dayWords(st) + " " + Tables.clock(st) + ", table " +
                            m.tables.joinToString(" + ") { it.drop(1) } + ". " +
                            (if (m.status == "awaiting_deposit") "Deposit link texted. Table held once paid."
                            else if (m.phone == null && phone.isEmpty()) ""
                            else "Confirmation texted."),
                        Look.inter(14.0f),
                        Look.ink2
                    )
                }
            }
            return@TPage
        }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(40.0f))) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(22.0f))) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Label("How many")
                    // Party sizes from 1 to 60.
                    TCount(size, 1..60) { size = it }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Label("Day")
                    MonthCalendar(day) { day = it }
                }
            }
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.spacedBy(sdp(10.0f))
            ) {
                T(Tables.dayWords(day), Look.inter(22.0f, W.Bold, -0.3f), Look.ink)
                // The hold length is added to the label once the times have loaded.
                Label("Free times" + (times?.minutes?.let { " \u00b7 " + it + " min each" } ?: ""))
                TimeChips(times, picked?.at) { picked = it }
                // Only a positive deposit amount shows the warning line.
                times?.deposit?.takeIf { it > 0.0 }?.let {
                    T(
                        "A party this size pays a " + Tables.money(it) + " deposit, texted as a link.",
                        Look.inter(15.0f),
                        Look.warn
                    )
                }
            }
        }
        // The name, phone and notes fields appear only once a time is picked.
        picked?.let { p ->
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(18.0f))) {
                TField("Name", name, "Sam Lee", 220.0f) { name = it }
                TField("Mobile", phone, "0412 345 678", 220.0f) { phone = it }
            }
            TField("Notes", notes, "High chair, birthday, window\u2026", 520.0f) { notes = it }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Booking needs a name that is not blank and no booking already in progress.
                val ready = name.isNotBlank() && !saving
                Box(modifier = Modifier.alpha(if (ready) 1.0f else 0.6f)) {
                    PillButton(if (saving) "Booking\u2026" else "Book it", "checkmark", ready, true) {
                        if (ready) book()
                    }
                }
                // The summary shows the size, the clock time and the table names with the first
                // character of each id dropped.
                Tables.date(p.at)?.let { d ->
                    T(
                        size.toString() + " at " + Tables.clock(d) + ", table " + p.tables.joinToString(" + ") { it.drop(1) },
                        Look.inter(16.0f),
                        Look.ink2
                    )
                }
            }
        }
        problem?.let {
            T(it, Look.inter(13.0f, W.Medium), Look.bad)
        }
    }
}

@Composable
private fun FitText(text: String, style: TextStyle, color: Color) {
    // Shrinks text that is too wide for its box, down to 70% of its size, before ellipsising it.
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(contentAlignment = Alignment.Center) {
        val room = constraints.maxWidth
        val natural = measurer.measure(text, style, softWrap = false, maxLines = 1).size.width
        // If the text is 120 px wide in 96 px, it is scaled to 0.8; in 60 px it stops at 0.7 and
        // the rest is ellipsised. An empty measurement leaves the size alone.
        val k = if (natural > room && natural != 0) max(0.7f, room.toFloat() / natural) else 1f
        // Letter spacing is scaled along with the font size, so the text keeps its look as it
        // shrinks.
        T(
            text,
            style.copy(fontSize = style.fontSize * k, letterSpacing = style.letterSpacing * k),
            color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

@Composable
private fun SizeTag(text: String, x: Float, y: Float) {
    // A small accent pill placed at (x, y) on the plan, used for size readouts.
    Box(
        Modifier
            .offset(x.dp, y.dp)
            .background(Look.accent, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        T(text, Look.inter(12f, W.Bold), Look.onAccent, maxLines = 1)
    }
}

/**
 * Whole numbers show without decimals; others show one decimal, so 3.0 gives "3" and 1.5 gives
 * "1.5".
 */
private fun words(v: Float): String =
    if (v == v.roundToInt().toFloat()) v.roundToInt().toString() else "%.1f".format(Locale.ROOT, v)

// Opens a booking's page over the table's page; [closed] runs when it is closed.
private fun openBooking(bk: Tables.Booking, table: Tables.Table?, b: Business, closed: () -> Unit) {
    // Opens a booking over a table page and runs closed when that page is removed.
    open("Table ${table?.name ?: ""}", closed) { BookingPage(b, bk.id) }
}

// One action on a booking: marks which action is running, then taps it through to the box.
private fun bookingActAction(
    title: String, scope: CoroutineScope, working: MutableState<String?>, bk: Tables.Booking,
    verb: String, problem: MutableState<String?>, round: MutableState<Int>,
) {
    // One action at a time.
    if (working.value != null) return
    // The running action's title is stored so other taps are refused and a spinner shows;
    // bookingTap receives working, problem and round to finish.
    working.value = title
    scope.launch { bookingTap(bk, verb, problem, working, round) }
}

/** One booking: its facts, what can be done with it now, a move to another time, and its history. */
@Composable
private fun BookingPage(b: Business, id: String) {
    // got holds the booking and its history; working names the running action; moving shows the
    // move card; round reloads the page.
    val got = remember { mutableStateOf<Tables.Detail?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf<String?>(null) }
    val moving = remember { mutableStateOf(false) }
    val round = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Bumping round, after an action or a move, reads the booking again.
    LaunchedEffect(id, bookingPageRound(round)) {
        Tables.detail(id)
            .onSuccess { got.value = it }
            .onFailure { problem.value = it.message }
    }
    TPage(b) {
        val d = got.value
        if (d == null) {
            // Before the first load, a known problem replaces the spinner.
            problem.value?.let { ProblemLine(it) } ?: Spinner()
            return@TPage
        }
        val bk = d.booking
        val st = Tables.start(bk)
        val (word, colour) = Tables.statusWords(bk.status)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            // A booking with an empty name shows as a walk-in.
            T(bk.name.ifEmpty { "Walk-in" }, Look.inter(30f, W.Black, -0.9f), Look.ink)
            Box(Modifier.padding(bottom = 6.dp)) { DotWord(word, colour) }
        }
        BCard(20f) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                // The end time is the start plus the booking's minutes.
                BFact("When", "${Tables.dayWords(st)} ${Tables.clock(st)} to ${Tables.clock(Tables.end(bk))}")
                BFact("Party", "${bk.size} ${if (bk.size == 1) "guest" else "guests"}")
                BFact("Table", Tables.tableNames(bk))
                bk.phone?.let { BFact("Phone", Tables.spokenNumber(it)) }
                bk.notes?.takeIf { it.isNotBlank() }?.let { BFact("Notes", it) }
                // A deposit shows as paid, as due by a clock time, or as not paid yet when there
                // is no readable pay-by time.
                bk.deposit?.let { dep ->
                    BFact("Deposit", Tables.money(dep.amount) + when {
                        dep.paidAt != null -> ", paid"
                        else -> dep.payBy?.let(Tables::date)?.let { ", to pay by ${Tables.clock(it)}" } ?: ", not paid yet"
                    })
                }
                bk.source?.let { BFact("Came by", whoWords(it)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Confirmed and deposit-owing bookings can be seated, moved, marked no-show or
            // cancelled. Seated ones can only be finished, and other statuses get no actions.
            when (bk.status) {
                "confirmed", "awaiting_deposit" -> {
                    bookingAct(scope, bk, working, problem, round, "Seat", "chair.lounge.fill", "seat", on = true)
                    PillButton("Move", "arrow.left.arrow.right") { setBookingPageMoving(moving, !bookingPageMoving(moving)) }
                    bookingAct(scope, bk, working, problem, round, "No-show", "person.fill.xmark", "no-show")
                    bookingAct(scope, bk, working, problem, round, "Cancel", "xmark", "cancel")
                }
                "seated" -> bookingAct(scope, bk, working, problem, round, "Finish", "checkmark", "finish", on = true)
            }
            // Shown while an action is running.
            if (working.value != null) Spinner()
        }
        if (bookingPageMoving(moving)) {
            // A finished move closes the move card and bumps round so the booking is read again.
            MoveBooking(bk) {
                setBookingPageMoving(moving, false)
                setBookingPageRound(round, bookingPageRound(round) + 1)
            }
        }
        problem.value?.let { ProblemLine(it) }
        if (d.history.isNotEmpty()) {
            SectionTitle("History", Modifier.padding(top = sdp(10f)))
            BCard(18f) {
                Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                    // Each event shows its time in shop words, or the raw text when it does not
                    // parse.
                    d.history.forEach { e ->
                        val at = Tables.date(e.whenAt)
                        BFact(at?.let { "${Tables.dayWords(it)} ${Tables.clock(it)}" } ?: e.whenAt,
                            historyWords(e) + (whoWords(e.who).takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""))
                    }
                }
            }
        }
    }
}

// One table on the plan, coloured by what is happening at it; while editing it has no spot or booking.
@Composable
private fun PlanTable(
    t: Tables.Table,
    spot: Tables.Spot?,
    booking: Tables.Booking?,
    u: Float,
    now: ZonedDateTime,
    live: Boolean,
    selected: Boolean,
) {
    // Hover on the tile thickens its border.
    val interaction = remember { MutableInteractionSource() }
    val hovered = interaction.collectIsHoveredAsState()
    // look gives the fill, edge, text colour and state word for the table.
    val (fill, edge, ink, word) = look(t, spot, live, selected)
    BoxWithConstraints(Modifier.fillMaxSize().hoverable(interaction)) {
        // Passes whether the table is round, so the cell draws an oval and places chairs round it.
        planTableCell(u, t, Tables.shape(t) == "round", fill, selected, edge, hovered, ink, word, spot, booking, now)
    }
}

// Hands a failure on unchanged, to be thrown again by the caller.
private fun rethrow(t: Throwable): Throwable = t
