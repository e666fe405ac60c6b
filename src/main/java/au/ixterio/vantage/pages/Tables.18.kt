package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.BigFigure
import au.ixterio.vantage.ui.sdp
import java.time.ZonedDateTime

// Works out the free, seated, booked and still-to-come counts for a day and draws them.
@Composable
private fun FloorFigures(day: Tables.Day, at: ZonedDateTime, live: Boolean) {
    val spots = day.settings.tables.map { Tables.spot(it, at, day.bookings, live) }
    // A booking that spans several tables appears once per table, so it is deduplicated by id
    // before guests are summed.
    val seated = spots.filterIsInstance<Tables.Spot.Seated>().mapNotNull { it.booking }.distinctBy { it.id }
    // Counts distinct bookings, not tables, so two tables held by one booking add one.
    val reserved = spots.filter {
        it is Tables.Spot.Booked || it is Tables.Spot.Late || it is Tables.Spot.DepositOwing
    }.mapNotNull { it.booking?.id }.toSet()
    // Tables marked Soon still count as free.
    val free = spots.count { it == Tables.Spot.Free || it is Tables.Spot.Soon }
    val coverSeated = seated.sumOf { it.size }
    // Counts every booking of the day that starts strictly after `at`, whether or not it holds a
    // table.
    val forLater = day.bookings.count { b ->
        b.status in listOf("confirmed", "awaiting_deposit") && Tables.start(b).isAfter(at)
    }
    BCard(20f) { Row(horizontalArrangement = Arrangement.spacedBy(34f.sdp()), verticalAlignment = Alignment.Top) {
        BigFigure("Free", "$free", "of ${day.settings.tables.size} tables", size = 34.dp)
        BigFigure("Seated", "${seated.size}", if (coverSeated == 1) "1 guest" else "$coverSeated guests", size = 34.dp)
        BigFigure("Booked", "${reserved.size}", if (live) "not seated" else "at ${Tables.clock(at)}", size = 34.dp)
        BigFigure("Still to come",
            "$forLater",
            if (live) "later today" else "after ${Tables.clock(at)}",
            size = 34.dp)
    } }
}
