/*
 * Tests HomeLayouts, which keeps each business's Home arrangement (hidden sections and their order
 * in each column) and writes it to home-layouts.json in Files.dir. Each test uses its own business
 * name. The first test resets its layout to the default with set(Layout()), and the second test
 * starts from that default.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HomeLayoutsTest {
    @Test
    fun `arranging Home is kept in home-layouts json and goes back to the usual`() {
        val b = "arrange-test"
        HomeLayouts.toggle(b, HomeSection.Shipped)
        assertFalse(HomeLayouts.of(b).shows(HomeSection.Shipped))
        // Moving Week up by one places it ahead of Needs in the left column.
        HomeLayouts.move(b, HomeSection.Week, -1)
        assertEquals(listOf(HomeSection.Week, HomeSection.Needs), HomeLayouts.of(b).column(HomeColumn.Left, b))
        val saved = Files.dir.resolve("home-layouts.json").readText()
        assertTrue("\"hidden\":[\"shipped\"]" in saved)
        HomeLayouts.set(b, HomeLayouts.Layout())
        assertTrue(HomeLayouts.of(b).isUsual)
    }

    @Test
    fun `a move past the end of its column does nothing, and Machines shows only where it applies`() {
        val b = "personal"
        HomeLayouts.set(b, HomeLayouts.Layout())
        // Needs is already first in its column, so moving it up changes nothing and the layout
        // stays usual.
        HomeLayouts.move(b, HomeSection.Needs, -1)
        assertTrue(HomeLayouts.of(b).isUsual)
        // Machines appears in the right column for personal but not for cafe.
        assertTrue(HomeSection.Machines in HomeLayouts.of(b).column(HomeColumn.Right, b))
        assertFalse(HomeSection.Machines in HomeLayouts.of("cafe").column(HomeColumn.Right, "cafe"))
    }
}
