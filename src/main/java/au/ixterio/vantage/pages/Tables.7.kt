package au.ixterio.vantage.pages

import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonObject

class Tables {

    data class DepositInfo(
        val amount: Double?, val paidAt: String? = null, val payBy: String? = null,
    )

    data class Plan(val w: Double, val h: Double)

    data class Floor(val cols: Int, val rows: Int)

    data class Feature(
        val id: String, val kind: String, val label: String,
        val x: Double, val y: Double, val w: Double, val h: Double,
    )

    data class Cell(val col: Int, val row: Int)

    data class Pos(val x: Double, val y: Double)

    data class Length(val upTo: Int?, val minutes: Int)

    data class Deposit(
        val on: Boolean,
        val perPerson: Int,
        val fromSize: Int,
        val payWithinMinutes: Int,
    )

    class Detail(val booking: Booking, val history: List<Event>)

    class Event(
        val whenAt: String, val who: String?, val after: JsonObject?,
    )

    class FreeTime(val at: String, val time: String, val tables: List<String>)

    class Day(
        val settings: Settings,
        val bookings: List<Booking>,
        val hours: Map<String, List<List<String>>>?,
    )

    // ----- Invented sample data, for the eye --------------------------------

    /** Set {@code VANTAGE_TABLES_SAMPLE} to turn on invented sample data:
     * settings, a day's start, bookings and hours. It is not the book, and
     * does not pretend to be. */
    object Sample {
        /**
         * Only the variable's presence turns sample data on; its value is never read.
         */
        private val on = System.getenv("VANTAGE_TABLES_SAMPLE") != null
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException; the same
         * holds for bookings.
         */
        private lateinit var settings: Settings
        /**
         * Taken once, when Sample is first touched, so the day's start stays fixed for the rest of
         * the process.
         */
        private val start: ZonedDateTime = ZonedDateTime.now()
        private lateinit var bookings: List<Booking>
        private val hours: Map<String, List<List<String>>> = emptyMap()
    }
}
