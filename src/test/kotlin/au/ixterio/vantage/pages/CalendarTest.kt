/*
 * Drives BoxCalendar's read, add, drag, change and cancel against a box whose state holds one
 * two-hour event, then checks each result in the box's stored state file. A second case checks
 * that an error from the box comes back as a sentence to show.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.model.Business
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CalendarTest {
    private val zone = ZoneId.systemDefault()
    private val at = ZonedDateTime.of(2026, 12, 15, 10, 0, 0, 0, zone)
    private val calendar = """{"calendar":{"events":[{"id":"e1","source":"icloud","title":"Stocktake","at":"${at.toInstant()}",
        "end":"${at.plusHours(2).toInstant()}","allDay":false,"canChange":true}],"problems":[],
        "sources":[{"id":"icloud","name":"Apple Calendar","connected":true,"canChange":true}]}}"""

    /**
     * Reads the stored events fresh from the state file each time, so every call sees the box's
     * latest writes.
     */
    private fun events(box: CafeBox) = box.state()["calendar"]!!.jsonObject["events"]!!.jsonArray.map { it.jsonObject }
    /**
     * Takes the last match, so a title that appears more than once resolves to the most recently
     * stored event.
     */
    private fun event(box: CafeBox, title: String): JsonObject = events(box).last { it.s("title") == title }
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content

    @Test
    fun `events are read, added, moved by dragging, changed and cancelled through the box`() = runBlocking {
        CafeBox(calendar).use { box ->
            BoxCalendar.target = Business("box-cafe", "Corner Cafe", "")
            val week = BoxCalendar.span(LocalDate.of(2026, 12, 14), LocalDate.of(2026, 12, 21)).getOrThrow()
            val e = week.events.single()
            assertEquals("Stocktake", e.title)

            // A null from add means success; the stored title has lost its outer spaces, and an
            // empty place is left out of the event altogether.
            assertNull(BoxCalendar.add("icloud", " Supplier call ", at, at.plusMinutes(30), false, "", "Bring invoices"))
            val added = event(box, "Supplier call")
            assertEquals("Supplier call", added.s("title"))
            assertEquals(at.toInstant().toString(), added.s("at"))
            assertFalse("where" in added)
            assertEquals("Bring invoices", added.s("notes"))

            // An all-day event ends on the day after, and an end before the start is read as that day.
            assertNull(BoxCalendar.add("icloud", "Closed", at, at.minusDays(2), true, "", ""))
            // The end passed in is two days before the start, yet the stored end is the date-only
            // day after the start.
            assertEquals("2026-12-16", event(box, "Closed").s("end"))

            // A drag keeps the event's two hours.
            BoxCalendar.move(e, LocalDateTime.of(2026, 12, 16, 14, 0)).getOrThrow()
            // Dragging the start to 14:00 keeps the two-hour length, so the stored end is 16:00
            // that day.
            assertEquals(ZonedDateTime.of(2026, 12, 16, 16, 0, 0, 0, zone).toInstant().toString(), event(box, "Stocktake").s("end"))

            // A changed time with an end at the start becomes one hour long.
            assertNull(BoxCalendar.change(e, at.plusDays(1), at.plusDays(1), false))
            assertEquals(at.plusDays(1).plusHours(1).toInstant().toString(), event(box, "Stocktake").s("end"))

            // Cancel also returns null on success, after which no stored event keeps the id e1.
            assertNull(BoxCalendar.cancel(e))
            assertFalse(events(box).any { it.s("id") == "e1" })
        }
    }

    @Test
    fun `a calendar that refuses comes back as words to show`() = runBlocking {
        CafeBox("{}").use {
            BoxCalendar.target = Business("box-cafe", "Corner Cafe", "")
            // The box has no such calendar, and its "not-found" is put in words.
            assertEquals("That event isn't there any more. It may have been changed somewhere else.",
                BoxCalendar.add("icloud", "Stocktake", at, at.plusHours(1), false, "", ""))
        }
    }
}
