package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.ZonedDateTime

/**
 *  One table: its name and seats, the tables it joins with, the day's bookings on it (with a day stepper)
 *  and the confirmed or deposit-awaiting bookings on it over the next 60 days.
 */
@Composable
private fun TablePage(b: Business, tableId: String, start: ZonedDateTime, go: (TRoute) -> Unit) {
    var day by remember { mutableStateOf(start) }
    var got by remember { mutableStateOf<Tables.Day?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Only ever incremented, by the callback passed to openBooking, to force the effect to run
    // again.
    var round by remember { mutableStateOf(0) }
    var coming by remember { mutableStateOf<List<Tables.Booking>?>(null) }
    // Keyed on the date string rather than the ZonedDateTime, so the fetch runs once per calendar
    // day. Bumping round refetches the same day after a booking changes.
    LaunchedEffect(Tables.ymd(day), round) {
        Tables.day(day).onSuccess {
            got = it
            problem = null
        }.onFailure {
            // On failure got keeps the previous result, so the earlier bookings stay on screen
            // beneath this message.
            problem = it.message
        }
        // The upcoming list ignores failures and keeps what it last showed.
        Tables.day(Tables.now(), 60).getOrNull()?.let { coming = it.bookings }
    }
    // Null until the first load succeeds, or when tableId is absent from settings. The header then
    // reads "Table " with no name or seat count.
    val table = got?.settings?.tables?.firstOrNull { it.id == tableId }
    TPage(b) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            T("Table " + (table?.name ?: ""), Look.inter(30.0F, W.Black, -0.9F), Look.ink)
            table?.let {
                T("seats " + it.seats, Look.inter(15.0F), Look.ink3, Modifier.padding(bottom = 5.dp))
            }
            Spacer(Modifier.weight(1.0F))
            PillButton("Seat a walk-in here", "figure.walk") { go(TRoute.WalkIn(tableId)) }
            PillButton("Book this table", "plus", true) { go(TRoute.New(tableId)) }
        }
        val all = got?.settings?.tables
        if (table != null && table.joins.isNotEmpty() && all != null) {
            T(
                    "Joins with table " +
                            table.joins.mapNotNull { j -> all.firstOrNull { it.id == j }?.name }.joinToString(" and ") +
                            ".",
                    Look.inter(13.5F),
                    Look.ink2,
            )
        }
        Row {
            TStepper(Tables.dayWords(day), { day = day.minusDays(1) }, { day = day.plusDays(1) })
        }
        problem?.let { T(it, Look.inter(13.0F, W.Medium), Look.bad) }
        got?.let { d ->
            val mine = d.bookings.filter { it.tables.contains(tableId) }.sortedBy { Tables.start(it) }
            BCard(18.0F) {
                mine.forEachIndexed { i, bk ->
                    if (i > 0) BHairline()
                    BookingRow(bk, false) { openBooking(bk, table, b) { round++ } }
                }
            }
        }
        coming?.let { c ->
            val n = Tables.now()
            // Filtered against the time at this recomposition, so a booking that has started drops
            // out on the next redraw without a refetch.
            val later = c.filter {
                it.tables.contains(tableId) &&
                        listOf("confirmed", "awaiting_deposit").contains(it.status) &&
                        Tables.start(it).isAfter(n)
            }.sortedBy { Tables.start(it) }
            SectionTitle("Coming up", Modifier.padding(top = sdp(10.0F)))
            BCard(18.0F) {
                if (later.isEmpty()) {
                    T("Nothing booked in the next 60 days.", Look.inter(14.0F), Look.ink3)
                }
                later.forEachIndexed { i, bk ->
                    if (i > 0) BHairline()
                    BookingRow(bk, true) { openBooking(bk, table, b) { round++ } }
                }
            }
        }
    }
}
