package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/** Pre-orders that are not due yet, grouped by the day they are for. */
@Composable
fun UpcomingOrdersPage(b: Business) {
    var kitchen by remember { mutableStateOf<Kitchen.State?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Re-reads the orders every 15 seconds for as long as the page is shown.
    LaunchedEffect(Unit) {
        while (true) {
            when (val a = Kitchen.read()) {
                is Kitchen.Answer.Got -> {
                    kitchen = a.s
                    // A failed read keeps the last good orders on screen, with the error shown
                    // above them.
                    problem = null
                }
                Kitchen.Answer.NoCafe -> problem = "This box has no kitchen."
                is Kitchen.Answer.Failed -> problem = a.why
            }
            // The wait starts after each read finishes. The loop stops when the page leaves
            // composition.
            delay(15000L)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(sdp(18f))) {
        Eyebrow(b.name)
        T("Upcoming orders", Look.inter(30f, W.Black, -0.9f), Look.ink)
        T("Each moves to New 45 min before pickup.", Look.inter(13.5f), Look.ink3)
        problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
        val k = kitchen
        if (k == null) {
            // The spinner shows only before the first answer. An error replaces it.
            if (problem == null) Spinner()
        } else {
            val now = Instant.now()
            // One instant is used for the whole filter so every order is judged against the same
            // moment. Orders with no pickup time sort first here but are grouped last below.
            // groupBy keeps this order within each day.
            val later = k.orders.filter { Kitchen.upcoming(it, now) }.sortedBy { it.preorderFor ?: "" }
            if (later.isEmpty()) T("Nothing ordered for later.", Look.inter(14f), Look.ink3)
            // Orders without a readable pickup time sort to the end.
            val days = later.groupBy { CafeHome.date(it.preorderFor)?.toLocalDate() ?: LocalDate.MAX }.toSortedMap()
            days.forEach { (day, list) ->
                Row(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    T(dayTitle(day), Look.inter(17f, W.Bold, -0.2f), Look.ink)
                    // An order with no total adds 0.0 to the day's sum.
                    T(
                        "${list.size} order${if (list.size == 1) "" else "s"} \u00b7 ${list.sumOf(Kitchen::items)} items \u00b7 " +
                            Kitchen.money(list.sumOf { it.total ?: 0.0 }),
                        Look.inter(13f),
                        Look.ink3,
                    )
                }
                BCard(16f) {
                    list.forEachIndexed { i, o ->
                        if (i > 0) BHairline()
                        UpcomingRow(o)
                    }
                }
            }
        }
    }
}

/** The heading for one day of pre-orders. */
private fun dayTitle(d: LocalDate): String {
    val today = LocalDate.now()
    // The English locale keeps day and month names the same whatever the device language is.
    val f = d.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))
    return when (d) {
        today -> "Later today"
        today.plusDays(1) -> "Tomorrow, $f"
        else -> f
    }
}
