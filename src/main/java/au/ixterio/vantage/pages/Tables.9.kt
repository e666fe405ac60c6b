package au.ixterio.vantage.pages

object Tables {
    /** The occupancy state of a table at a moment in time. */
    sealed class Spot(val booking: Booking?) {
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

    /** In-memory sample bookings. */
    object Sample {
        /**
         * Sample times are minute offsets from 11:30 today.
         */
        private val start = now().withHour(11).withMinute(30).withSecond(0).withNano(0)
        private fun sampleBooking(            id: String, name: String, size: Int, mins: Long, status: String,
            tables: List<String>, notes: String? = null, deposit: Double? = null, phone: String? = "+61491570156"
        ): Booking {
            val at = start.plusMinutes(mins)
            // Length follows party size: up to 2 gets 60, up to 4 gets 90, larger gets 120, so a
            // party of 3 books 90 minutes. A null phone makes the source walk-in, and a deposit
            // counts as paid at start unless status is awaiting_deposit.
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

        private lateinit var bookings: MutableList<Booking>
        private lateinit var settings: Settings
        /**
         * Ids count from stored bookings, so with 3 stored the next is B1004. Without tables,
         * takes the first table that fits, else t1.
         */
        fun book(name: String, size: Int, at: String, notes: String?, tables: List<String>?) = Booking(
                "B${1001 + bookings.size}", name, size, at, lengthFor(settings, size), "confirmed",
                tables?.let { it } ?: listOf(settings.tables.firstOrNull { it.seats >= size }?.id ?: "t1"),
                notes = notes, source = "staff",
            ).also { bookings.add(it) }

        /**
         * Picks the smallest table that seats the party and is free now, or returns null when none
         * is. A given table list supplies its first entry as is.
         */
        fun walkIn(size: Int, tables: List<String>?): Booking? {
            val n = now(); val t = tables?.firstOrNull() ?: settings.tables
                .filter { it.seats >= size }.sortedBy { it.seats }.firstOrNull { spot(it, n, bookings, true) is Spot.Free }?.id ?: return null
            return Booking(
                "B${1001 + bookings.size}", "Walk-in", size, iso(n), lengthFor(settings, size), "seated",
                listOf(t), source = "walk-in", seatedAt = iso(n),
            ).also { bookings.add(it) }
        }

        fun tap(id: String, action: String) {
            val i = bookings.indexOfFirst { it.id == id }; if (i < 0) return
            // An unknown id or action changes nothing.
            val st = mapOf("seat" to "seated", "finish" to "finished", "no-show" to "no_show", "cancel" to "cancelled")[action] ?: return
            bookings[i] = bookings[i].copy(status = st)
        }

        /** Moves a booking to a new time. */
        fun move(id: String, at: String) {
            val i = bookings.indexOfFirst { it.id == id }
            if (i >= 0) bookings[i] = bookings[i].copy(at = at)
        }
    }
}
