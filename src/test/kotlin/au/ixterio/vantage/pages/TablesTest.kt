/*
 * Drives the Tables booking logic against a CafeBox seeded with a small room: two tables,
 * fifteen-minute steps and hold lengths set by party size. The coroutine tests run inside
 * CafeBox(...).use, so the Tables calls in each block read and write that room's state. They
 * unwrap Tables' Result values with getOrThrow, while move, tap and save report success by
 * returning null. The other tests call Tables' pure helpers directly: opening hours, a table's
 * Spot, the default floor layout and hold lengths.
 */
package au.ixterio.vantage.pages

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TablesTest {
    /**
     * Opens every day from 00:00 to 23:45, so tomorrow is open almost all day and the booking test
     * always has times to choose from.
     */
    private val open = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
        .joinToString(",") { "\"$it\":[[\"00:00\",\"23:45\"]]" }
    /**
     * Parties of up to 2 are held for 60 minutes and all larger ones for 90. Deposits are off, and
     * both the bookings and the history start empty.
     */
    private val room = """{"bookings":{"settings":{"on":true,"tables":[{"id":"t1","name":"1","seats":2},{"id":"t2","name":"2","seats":4}],
        "step":15,"lengths":[{"upTo":2,"minutes":60},{"minutes":90}],"turnover":15,
        "deposit":{"on":false,"perPerson":1000,"fromSize":6,"payWithinMinutes":30}},"bookings":[],"hours":{$open},"history":{}}}"""

    @Test
    fun `a walk-in is seated and a new booking is made, moved and cancelled`() = runBlocking {
        CafeBox(room).use {
            val seated = Tables.walkIn(2, "Sam", null).getOrThrow()
            assertEquals("seated", seated.status)

            val times = Tables.times(4, Tables.now().plusDays(1)).getOrThrow()
            val first = times.times.first()
            val made = Tables.book("Mia Wong", "+61412345678", 4, first.at, "Window", null).getOrThrow()
            assertEquals(4, made.size)
            assertEquals("+61412345678", made.phone)

            // The fifth free time is a later slot than the first, so the move really changes the
            // booking's time.
            val later = times.times[4].at
            assertNull(Tables.move(made.id, later))
            assertEquals(later, Tables.detail(made.id).getOrThrow().booking.at)

            assertNull(Tables.tap(made.id, "cancel"))
            val detail = Tables.detail(made.id).getOrThrow()
            assertEquals("cancelled", detail.booking.status)
            // Making, moving and cancelling each add an entry, oldest first. Entry 0 carries the
            // new booking's fields and entry 1 the time it was moved from.
            assertTrue(detail.history.size >= 3)
            // The history says when the booking was made and where it was moved from.
            assertEquals("Mia Wong", detail.history[0].after!!["name"]!!.jsonPrimitive.content)
            assertEquals(first.at, detail.history[1].after!!["movedFrom"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun `a day that closes at midnight written as 24 o'clock counts as a day without hours`() {
        // A closing time written as 24:00 makes open return null for the day, the same as a day
        // with no hours.
        assertNull(Tables.open(Tables.now(), listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat").associateWith { listOf(listOf("17:00", "24:00")) }))
    }

    @Test
    fun `free times keep the cafe's hours from now on, each at the table it takes`() = runBlocking {
        // Rewrites the room's times so every day runs from 09:00 to 17:00.
        CafeBox(room.replace("00:00", "09:00").replace("23:45", "17:00")).use {
            val tomorrow = Tables.times(2, Tables.now().plusDays(1)).getOrThrow().times
            assertEquals(9, Tables.date(tomorrow.first().at)!!.hour)
            // A party of 2 is given t1, the 2-seat table, rather than the 4-seat one.
            assertEquals(listOf("t1"), tomorrow.first().tables)
            val now = Tables.now()
            // Times asked for today never fall before the current moment.
            assertTrue(Tables.times(2, now).getOrThrow().times.all { !Tables.date(it.at)!!.isBefore(now) })
        }
    }

    @Test
    fun `the set-up is saved over the settings last read`() = runBlocking {
        CafeBox(room).use { box ->
            val day = Tables.day(Tables.now()).getOrThrow()
            // Only the turnover is changed. When the day is read again it still has both tables,
            // so the save did not drop the rest of the settings.
            assertNull(Tables.save(day.settings.copy(turnover = 20)))
            val saved = box.state()["bookings"]!!.jsonObject["settings"]!!.jsonObject
            assertEquals(20, saved["turnover"]!!.jsonPrimitive.int)
            assertEquals(2, Tables.day(Tables.now()).getOrThrow().settings.tables.size)
        }
    }

    @Test
    fun `a table's spot follows its bookings`() {
        val now = Tables.now()
        val t = Tables.Table("t1", "1", 2)
        // Builds a 60-minute booking on t1 that starts startsIn minutes from now; a negative value
        // means the booking has already begun.
        fun bk(status: String, startsIn: Long) = Tables.Booking("b", "Sam", 2, Tables.iso(now.plusMinutes(startsIn)), 60, status, listOf("t1"))
        assertEquals(Tables.Spot.Free, Tables.spot(t, now, emptyList(), true))
        assertIs<Tables.Spot.Seated>(Tables.spot(t, now, listOf(bk("seated", -30)), true))
        // A confirmed booking is 15 minutes past its start. The last argument alone decides
        // whether this shows as Late or as Booked.
        assertIs<Tables.Spot.Late>(Tables.spot(t, now, listOf(bk("confirmed", -15)), true))
        assertIs<Tables.Spot.Booked>(Tables.spot(t, now, listOf(bk("confirmed", -15)), false))
        assertIs<Tables.Spot.DepositOwing>(Tables.spot(t, now, listOf(bk("awaiting_deposit", -5)), true))
        // A booking starting in 40 minutes already marks the table Soon rather than Free.
        assertIs<Tables.Spot.Soon>(Tables.spot(t, now, listOf(bk("confirmed", 40)), true))
        // A cancelled booking holds nothing.
        assertEquals(Tables.Spot.Free, Tables.spot(t, now, listOf(bk("cancelled", -5)), true))
    }

    @Test
    fun `tables without a floor fill four columns and hold times follow the party size`() {
        val st = Tables.settings(null).copy(tables = (1..5).map { Tables.Table("t$it", "$it", 2) },
            lengths = listOf(Tables.Length(2, 60), Tables.Length(4, 90), Tables.Length(null, 120)))
        // Five tables with no positions fill four columns, so they need two rows, which gives
        // Floor(4, 2).
        val (floor, cells) = Tables.placed(st)
        assertEquals(Tables.Floor(4, 2), floor)
        assertEquals(5, cells.size)
        // Each party takes the first length whose upTo covers it. A party of 2 gets 60; a party of
        // 3 skips to the upTo 4 entry for 90; a party of 9 falls through to the open-ended entry
        // for 120.
        assertEquals(60, Tables.lengthFor(st, 2))
        assertEquals(90, Tables.lengthFor(st, 3))
        assertEquals(120, Tables.lengthFor(st, 9))
        // A number with the +61 prefix is spoken as a local number with a leading zero, grouped
        // four, three, three.
        assertEquals("0412 345 678", Tables.spokenNumber("+61412345678"))
        // The fifth table, which lands on the second row, still gets a position.
        assertNotNull(Tables.positions(st)["t5"])
    }
}
