package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.T

// The bookings list.
@Composable
private fun BookingsListPage(b: Business) {
    val day = remember { mutableStateOf<Tables.Day?>(null) }
    val fail = remember { mutableStateOf<String?>(null) }
    val round = remember { mutableStateOf(0) }
    // Keyed on round, so bumping round reruns the fetch; a failed fetch keeps the last loaded day
    // on screen, with the error text shown above it.
    LaunchedEffect(round.value) {
        val r = Tables.day(Tables.now(), 14)
        if (r.isSuccess) { day.value = r.getOrNull(); fail.value = null }
        else fail.value = r.exceptionOrNull()?.message
    }

    TPage(b) {
        T("Bookings", Look.inter(30f, W.Black, -0.9f), Look.ink); T("Next 14 days.", Look.inter(13.5f), Look.ink3)
        if (fail.value != null) T(fail.value!!, Look.inter(13f, W.Medium), Look.bad)
        day.value?.let { d ->
            val live = d.bookings.filter { it.status !in listOf("cancelled", "released") }
            val byDay = live.groupBy { Tables.ymd(Tables.start(it)) }.toSortedMap()
            if (byDay.isEmpty()) T("Nothing booked.", Look.inter(14f), Look.ink3)
            for ((_, bks) in byDay) {
                // groupBy never makes an empty group, so bks[0] always exists.
                val d0 = Tables.start(bks[0]); val word = Tables.dayWords(d0)
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    SectionTitle(if (word == "Today" || word == "Tomorrow") "$word, ${Tables.fmt(d0, "EEE d MMM")}" else Tables.fmt(d0, "EEEE d MMMM"))
                    T("${bks.size} booking${if (bks.size == 1) "" else "s"}, ${bks.sumOf { it.size }} guests", Look.inter(13f), Look.ink3)
                }
                BCard(16f) {
                    bks.sortedBy { Tables.start(it) }.forEachIndexed { i, bk ->
                        if (i > 0) BHairline()
                        // The callback handed to open bumps round, which reloads this list.
                        val go = remember(b, bk) { { open("Bookings", { round.value += 1 }) { BookingPage(b, bk.id) } } }
                        BookingRow(bk, open = go)
                    }
                }
            }
        }
    }
}
