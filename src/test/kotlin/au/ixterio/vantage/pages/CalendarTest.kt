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
        "sources":[{"id":"icloud","name":"Apple Calendar","connected":true,"canChange":true}]},
        "calendar/events":[],"calendar/events/move":[],"calendar/events/cancel":[]}"""

    private fun last(box: CafeBox, path: String): JsonObject = box.state()[path]!!.jsonArray.last().jsonObject
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content

    @Test
    fun `events are read, added, moved by dragging, changed and cancelled through the box`() = runBlocking {
        CafeBox(calendar).use { box ->
            BoxCalendar.target = Business("box-cafe", "Corner Cafe", "")
            val week = BoxCalendar.span(LocalDate.of(2026, 12, 14), LocalDate.of(2026, 12, 21)).getOrThrow()
            val e = week.events.single()
            assertEquals("Stocktake", e.title)

            assertNull(BoxCalendar.add("icloud", " Supplier call ", at, at.plusMinutes(30), false, "", "Bring invoices"))
            val added = last(box, "calendar/events")
            assertEquals("Supplier call", added.s("title"))
            assertEquals(at.toInstant().toString(), added.s("at"))
            assertFalse("where" in added)
            assertEquals("Bring invoices", added.s("notes"))

            // An all-day event ends on the day after, and an end before the start is read as that day.
            assertNull(BoxCalendar.add("icloud", "Closed", at, at.minusDays(2), true, "", ""))
            assertEquals("2026-12-16", last(box, "calendar/events").s("end"))

            // A drag keeps the event's two hours.
            BoxCalendar.move(e, LocalDateTime.of(2026, 12, 16, 14, 0)).getOrThrow()
            val moved = last(box, "calendar/events/move")
            assertEquals(ZonedDateTime.of(2026, 12, 16, 16, 0, 0, 0, zone).toInstant().toString(), moved.s("end"))

            // A changed time with an end at the start becomes one hour long.
            assertNull(BoxCalendar.change(e, at.plusDays(1), at.plusDays(1), false))
            assertEquals(at.plusDays(1).plusHours(1).toInstant().toString(), last(box, "calendar/events/move").s("end"))

            assertNull(BoxCalendar.cancel(e))
            assertEquals("e1", last(box, "calendar/events/cancel").s("id"))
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
