package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import java.time.ZonedDateTime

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
    // One spot per configured table, keyed by table id, all computed for the same at.
    val spots = d.settings.tables.associate { it.id to Tables.spot(it, at, d.bookings, live) }
    val next = buildMap<String, Tables.Booking> {
        // Queue is sorted by at, so putIfAbsent keeps each table's earliest booking; a multi-table
        // booking fills every table it lists.
        queue.forEach { for (t in it.tables) putIfAbsent(t, it) }
    }

    FloorPlan(d.settings, spots, next, at, live, onOpen = { id ->
        // ids starting with "f:" are not opened
        if (!id.startsWith("f:")) open(id)
    })
}
