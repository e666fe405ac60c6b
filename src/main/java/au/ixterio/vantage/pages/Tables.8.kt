package au.ixterio.vantage.pages

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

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
object Tables {

    /** In-memory sample floor plan, bookings and opening hours. */
    object Sample {
        // Switched on by setting VANTAGE_TABLES_SAMPLE.
        val on = System.getenv("VANTAGE_TABLES_SAMPLE") != null

        /**
         * The id is "t" plus n and the label is n itself. Joins use the same id scheme.
         */
        private fun createTable(n: Int, seats: Int, x: Double, y: Double, shape: String, rot: Int = 0, joins: List<Int> = emptyList()) =
            Table("t$n", "$n", seats, joins.map { "t$it" }, null, Pos(x, y), shape, rot)

        var settings: Settings = Settings(
            enabled = true,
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
            graceMinutes = 15, postGraceMinutes = 15, intakeSlotMinutes = 30, defaultMinutes = 60,
            deposit = Deposit(true, perPerson = 1000, fromSize = 6, prePartyMinutes = 30),
        )

        /**
         * Booking offsets are taken from this one moment, captured when Sample loads, not from
         * later calls to now().
         */
        private val start = now()
        /**
         * This must stay below settings, since lengthFor reads settings while the object is
         * initialising in declaration order.
         */
        var bookings: List<Booking> = run {
            fun booking(
                id: String,
                name: String,
                size: Int,
                offsetMin: Long,
                status: String,
                assigned: List<String>,
                note: String? = null,
                deposit: Double? = null,
                phone: String? = null
            ) = Booking(
                id = id,
                partyTime = iso(start.plusMinutes(offsetMin)),
                partySize = size,
                channel = "front_desk",
                status = status,
                createdAt = iso(start.minusHours(2)),
                partyName = name.ifEmpty { null },
                phone = phone,
                note = note,
                depositCents = deposit,
                turnMinutes = lengthFor(settings, size),
                tables = assigned,
            )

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

        fun day(d: ZonedDateTime, days: Int): Day {
            // Bookings are kept if they start in the half-open range from midnight up to, but not
            // including, midnight after the given number of days.
            val from = startOfDay(d)
            val to = from.plusDays(days.toLong())
            val day = bookings
                .filter { !start(it).isBefore(from) && start(it).isBefore(to) }
                .sortedBy { start(it) }
            return Day(settings, day, hours)
        }

        fun detail(id: String): Detail? {
            // History is always empty for sample bookings.
            val b = bookings.find { it.id == id } ?: return null
            return Detail(booking = b, history = emptyList())
        }

        fun times(size: Int, day: ZonedDateTime, tables: List<String>?): Times {
            // A closed day returns no times, with no length or deposit.
            val (openAt, close) = open(day, hours) ?: return Times(emptyList(), null, null, "closed that day")

            val length = lengthFor(settings, size)
            val step = 15
            val slots = mutableListOf<FreeTime>()
            // Nothing earlier than 30 minutes from now is offered.
            val floor = now().plusMinutes(30)
            var t = maxOf(openAt, floor)
            // Seconds are dropped first so the rounding below lands on an exact minute mark.
            t = t.truncatedTo(ChronoUnit.MINUTES)
            // round up to the next 15-min mark
            t = t.plusMinutes(((step - t.minute % step) % step).toLong())
            // A slot counts only if the whole length fits by closing. With 120 minutes and a 22:00
            // close, the last start is 20:00.
            while (!t.plusMinutes(length.toLong()).isAfter(close)) {
                // Tables passed in are tried as one fixed option. Otherwise every single table
                // seating at least the party is tried, smallest first, so the first free one is
                // the tightest fit.
                val options = if (tables != null) listOf(tables) else
                    settings.tables.filter { it.seats >= size }.sortedBy { it.seats }.map { listOf(it.id) }
                // A booking blocks the slot if it starts before t plus length plus 15 and ends
                // after t minus 15, which leaves a 15-minute buffer on each side. Only statuses in
                // holding count.
                val free = options.firstOrNull { ids ->
                    bookings.none { b: Booking ->
                        holding.contains(b.status)
                            && b.tables.any { ids.contains(it) }
                            && start(b).isBefore(t.plusMinutes((length + step).toLong()))
                            && t.isBefore(end(b).plusMinutes(step.toLong()))
                    }
                }
                if (free != null) slots.add(FreeTime(iso(t), fmt(t, "HH:mm"), free))
                t = t.plusMinutes(step.toLong())
            }
            // The deposit is per person from the threshold size up. For example, 6 guests at 1000
            // give 6000.0, and 5 guests give null.
            return Times(
                times = slots,
                minutes = length,
                deposit = if (settings.deposit.on && size >= settings.deposit.fromSize)
                    (size * settings.deposit.perPerson).toDouble() else null,
                why = if (slots.isEmpty()) "nothing free that day" else null,
            )
        }

    }

    class Day(
        val settings: Settings,
        val bookings: List<Booking>,
        val hours: Map<String, List<List<String>>>?,
    )

    class Detail(val booking: Booking, val history: List<Event>)

    class Times(
        val times: List<FreeTime>,
        val minutes: Int?,
        val deposit: Double?,
        val why: String?,
    )

    class FreeTime(val at: String, val time: String, val tables: List<String>)
}
