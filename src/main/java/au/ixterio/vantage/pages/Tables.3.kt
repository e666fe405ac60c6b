package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import java.time.Duration
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

object Tables {
    /** The statuses that hold a table against a walk-in. */
    private val holding: Set<String>

    fun spot(t: Table, whenAt: ZonedDateTime, bookings: List<Booking>, live: Boolean): Spot {
        val mine = bookings.filter { t.id in it.tables && it.status in holding }
        // A booking covers the time from its start up to its end, and in live mode a seated party
        // keeps the table past its end. The first matching booking wins.
        mine.firstOrNull { !start(it).isAfter(whenAt) && (whenAt.isBefore(end(it)) || (live && it.status == "seated")) }?.let {
            return when {
                it.status == "seated" -> Spot.Seated(it)
                it.status == "awaiting_deposit" -> Spot.DepositOwing(it)
                live && whenAt.isAfter(start(it).plusMinutes(10)) -> Spot.Late(it)
                else -> Spot.Booked(it)
            }
        }
        // The earliest booking starting within the next hour shows as Soon. A booking starting
        // exactly at whenAt was already caught above.
        mine.filter { start(it).isAfter(whenAt) && Duration.between(whenAt, start(it)).seconds <= 3600 }
            .minByOrNull { start(it) }?.let { return Spot.Soon(it) }
        return Spot.Free
    }

    // ── Settings parsing & layout derivations ──

    fun placed(st: Settings): Pair<Floor, Map<Cell, Table>> {
        // The default floor is four columns wide. For example, 9 tables give ceil(9/4) = 3 rows,
        // and zero tables still give 1 row.
        var floor = st.floor ?: Floor(4, max(1, ceil(max(1, st.tables.size) / 4.0).toInt()))
        val at  = mutableMapOf<Cell, Table>()
        for (t in st.tables) {
            val c = t.at
            // Tables whose cell is off the floor or already taken fall through to the free-cell
            // pass. The first table to claim a cell keeps it.
            if (c != null && c.col < floor.cols && c.row < floor.rows && at[c] == null) at[c] = t
        }
        val free = mutableListOf<Cell>()
        for (r in 0 until floor.rows) for (c in 0 until floor.cols) if (at[Cell(c, r)] == null) free.add(Cell(c, r))
        for (t in st.tables) {
            if (at.values.none { it.id == t.id }) {
                if (free.isEmpty()) {
                    // A full grid grows by one row, so every table always gets a cell.
                    floor = floor.copy(rows = floor.rows + 1)
                    for (c in 0 until floor.cols) free.add(Cell(c, floor.rows - 1))
                }
                at[free.removeAt(0)] = t
            }
        }
        return floor to at
    }

    /**
     * The first band whose upTo covers the size wins, and a null upTo matches any size. With no
     * match the last band applies, and with no bands it is 90 minutes.
     */
    fun lengthFor(st: Settings, size: Int): Int =
        st.lengths.firstOrNull { it.upTo == null || size <= it.upTo }?.minutes
            ?: (st.lengths.lastOrNull()?.minutes ?: 90)

    fun money(cents: Double?): String = BoxStore.money((cents ?: 0.0) / 100.0)

    fun spokenNumber(e164: String): String {
        // For example, "+61412345678" becomes "0412345678", then "0412 345 678". Anything that
        // isn't 10 digits is returned unchanged.
        val d = if (e164.startsWith("+61")) "0" + e164.drop(3) else e164
        return if (d.length == 10 && d.all { it.isDigit() }) "${d.take(4)} ${d.substring(4,7)} ${d.substring(7)}" else e164
    }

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

    fun tableNames(b: Booking): String =
        (b.tableNames ?: b.tables.map { it.drop(1) }).joinToString(" + ")

    fun plan(st: Settings): Plan = st.plan ?: Plan(24.0, 16.0)

    fun shape(t: Table): String =
        t.shape ?: if (t.seats <= 2) "round" else if (t.seats <= 4) "square" else "long"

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
            val x = w
            w = h
            h = x
        }
        return w to h
    }

    fun positions(st: Settings): Map<String, Pos> {
        val p = plan(st)
        val out = mutableMapOf<String, Pos>()
        val (fl, map) = placed(st)
        // Grid cells become the centre of their share of the plan, snapped to half units.
        for ((cell, t) in map) {
            out[t.id] = Pos(((cell.col + 0.5) * p.w / fl.cols * 2).roundHalfEven() / 2,
                ((cell.row + 0.5) * p.h / fl.rows * 2).roundHalfEven() / 2)
        }
        // A stored position overrides the grid-derived one.
        for (t in st.tables) t.pos?.let { out[t.id] = it }
        return out
    }

    private fun Double.roundHalfEven(): Double = Math.round(this).toDouble()

    fun walkwayLayout(st: Settings): Settings {
        // Spreads the tables evenly down one column at x.
        fun column(list: List<Table>, x: Double, top: Double, bottom: Double): Map<String, Pos> {
            val step = if (list.size > 1) (bottom - top) / (list.size - 1) else 0.0
            val out = mutableMapOf<String, Pos>()
            list.forEachIndexed { i, t -> out[t.id] = Pos(x, top + i * step) }
            return out
        }

        val p = plan(st)
        val small = st.tables.filter { it.seats <= 2 }
        val mid = st.tables.filter { it.seats in 3..4 }
        val big = st.tables.filter { it.seats > 4 }
        val pos = mutableMapOf<String, Pos>()
        column(small, 3.0, 3.0, p.h - 1.5).forEach { (k, v) -> pos.putIfAbsent(k, v) }
        // An odd count puts the extra table in the first column. For example, 5 gives 3 and 2.
        val half = (mid.size + 1) / 2
        column(mid.take(half), Math.round(p.w * 0.55).toDouble(), 3.5, p.h - 1.5).forEach { (k, v) -> pos.putIfAbsent(k, v) }
        column(mid.drop(half), Math.round(p.w * 0.78).toDouble(), 3.5, p.h - 1.5).forEach { (k, v) -> pos.putIfAbsent(k, v) }
        // Big tables sit along the top, 7 units apart, and overwrite any column position.
        big.forEachIndexed { i, t -> pos[t.id] = Pos(Math.round(p.w * 0.33 + i * 7).toDouble(), 2.0) }
        // Laid-out tables lose their rotation.
        return st.copy(tables = st.tables.map { t -> pos[t.id]?.let { t.copy(pos = it, rot = 0) } ?: t })
    }
}
