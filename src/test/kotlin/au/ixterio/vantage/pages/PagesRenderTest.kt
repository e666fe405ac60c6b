/*
 * Draws cafe and home pages off-screen and checks that each second frame shows some words. Most
 * tests open a CafeBox over the JSON in state and close it through use once the page has drawn.
 * draws composes once, sleeps 1500 ms so reads the first frame started can land, then draws again
 * and asserts only that some words appear.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.shell.Screen
import androidx.compose.runtime.Composable
import au.ixterio.vantage.model.Business
import kotlin.test.Test
import kotlin.test.assertTrue

/** Each page draws off-screen from the box stand-in: once at once, and once more after it has read. */
class PagesRenderTest {
    private val cafe = Business("box-cafe", "Corner Cafe", "", onBox = true, tools = listOf("kitchen", "tables"))
    private val state = """{"cafe":{"kitchenLimit":8,"orders":[{"id":"A12","status":"new","caller":{"name":"Sam Lee"},
        "priced":{"lines":[{"name":"Flat white","qty":2,"total":1000}]},"totals":{"total":1000},"createdAt":"2026-12-14T09:00:00Z"}]},
        "bookings":{"settings":{"on":true,"tables":[{"id":"t1","name":"1","seats":2},{"id":"t2","name":"2","seats":4}],"lengths":[{"minutes":90}],"turnover":15,
        "deposit":{"on":false,"perPerson":1000,"fromSize":6,"payWithinMinutes":30}},"bookings":[],"hours":{},"history":{}},
        "calendar":{"events":[],"problems":[],"sources":[]},"calls":{"calls":[]}}"""

    private fun draws(content: @Composable () -> Unit) {
        Screen(1400, 900, content).use { s ->
            s.draw()
            Thread.sleep(1500)
            s.draw()
            assertTrue(s.words().isNotEmpty())
        }
    }

    @Test
    fun `the kitchen page draws`() = CafeBox(state).use { draws { KitchenPage(cafe) } }

    @Test
    fun `the tables page draws`() = CafeBox(state).use { draws { TablesPage(cafe) } }

    @Test
    fun `the calendar page draws`() = CafeBox(state).use { draws { CalendarPage(cafe) } }

    @Test
    fun `the cafe home and a cafe order draw`() = CafeBox(state).use {
        draws { CafeHomePage(cafe) }
        // A12 is the only order in state, so the order page is given an order that exists.
        draws { CafeOrderPage(cafe, "A12") }
    }

    @Test
    fun `the Home page and its Arrange page draw`() {
        draws { BHome(Business.ixterio) }
        // Toggling Shipped changes the stored layout, so the second Home draw takes the other
        // arrangement.
        HomeLayouts.toggle("ixterio", HomeSection.Shipped)
        draws { BHome(Business.ixterio) }
        // HomeLayouts is shared, so a fresh Layout() is set back for the tests that follow.
        HomeLayouts.set("ixterio", HomeLayouts.Layout())
    }

    @Test
    fun `the upcoming orders page draws`() = CafeBox(state).use { draws { UpcomingOrdersPage(cafe) } }
}
