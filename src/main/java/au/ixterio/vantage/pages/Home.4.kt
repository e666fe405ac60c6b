package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.instalmentWords
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BNeedRow
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate

@Composable
private fun Needs(d: HomeData) {
    BSectionTitle("Needs you", Modifier.padding(bottom = sdp(12f)))
    val rows = ArrayList<Need>()
    if (d.quoting) {
        // While quoting: new leads and late payments, at most two of each.
        d.leads.take(2).forEach {
            rows += Need(
                "lead${it.id}", Look.warn,
                "${it.company ?: it.name ?: ""} is a new lead",
                listOfNotNull(it.name, "no quote yet").joinToString(" · "),
                "Start quote", PanelSection.Quote,
            )
        }
        d.late.take(2).forEach {
            rows += Need(
                "late${it.id}", Look.bad,
                "${it.who} is ${d.lateDays(it)} days late",
                listOfNotNull(money(Math.round(it.amount)), instalmentWords(it.instalment),
                    "raised ${it.raisedDaysAgo} days ago")
                    .joinToString(" · "),
                "See it", PanelSection.Money,
            )
        }
    } else {
        // Bills that are out, unpaid AND land this month, soonest first.
        val monthEnd = LocalDate.now().withDayOfMonth(1).plusMonths(1)
        // monthEnd is the first of next month and is excluded, so only bills due by the last day
        // of this month pass. There is no lower bound, so unpaid bills from earlier months stay in
        // and sort to the top.
        d.occurrences
            .filter { it.direction == "out" && it.status != "paid"
                    && d.due(it) < monthEnd }
            .sortedBy { d.due(it) }
            .take(3)
            .forEach {
                // Late means strictly before today. A bill due today gets the warning colour, as
                // does one due in the next two days, while from the third day on it shows in plain
                // ink.
                val late = d.due(it) < LocalDate.now()
                // A bill with no amount shows as zero rather than being dropped.
                rows += Need(
                    "bill${it.id}",
                    if (late) Look.bad
                    else if (d.due(it) < LocalDate.now().plusDays(3)) Look.warn
                    else Look.ink3,
                    if (late) "${it.name ?: "A bill"} was due ${dayWord(d.due(it))}"
                    else "${it.name ?: "A bill"}, ${dayWord(d.due(it))}",
                    listOfNotNull(
                        money(Math.round(it.amountAud ?: 0.0)),
                        it.recurrence?.let { r -> "every $r" },
                    ).joinToString(" · "),
                    "Money", PanelSection.Money,
                )
            }
    }

    // The empty message shows only when there are no rows and no asks.
    if (rows.isEmpty() && d.asks.isEmpty())
        Box(Modifier.heightIn(min = sdp(66f)), Alignment.CenterStart) {
            T("Nothing needs you right now.",
              Look.inter(15f), Look.ink3)
        }
    rows.forEachIndexed { i, r ->
        if (i > 0) BHairline()
        BNeedRow(r.dot, r.title, r.detail) {
            // The first row carries the room; the rest are quiet follow-ons.
            if (i == 0) BPrimary(r.action) { Nav.go(r.to) }
            else BQuiet(r.action) { Nav.go(r.to) }
        }
    }

    // Pending asks follow the rows, separated by a hairline when both exist.
    if (d.asks.isNotEmpty()) {
        if (rows.isNotEmpty()) BHairline()
        // The top gap applies only when rows sit above the asks.
        Column(Modifier.padding(top = if (rows.isEmpty()) 0.dp else sdp(10f))) {
            WaitingOnYou(d)
        }
    }
}
