package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import au.ixterio.vantage.shell.hoursText
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BFigure
import java.time.LocalDate

// Draws the row of headline figures on the home page.
@Composable
private fun Figures(d: HomeData) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
    if (d.quoting) {
      // While owed is still null the figure reads 0 with "checking Stripe" rather than "nothing
      // late".
      val o = d.owed
      BFigure(
        "Owed to you",
        money(Math.round(o?.total ?: 0.0)),
        if (o == null) "checking Stripe"
        else if (d.late.isEmpty()) "nothing late"
        else "${d.late.size} late · oldest ${d.lateDays(d.late[0])} days",
        if (d.late.isEmpty()) null else Look.warn,
      )
      val inSoon = d.unpaidSoon("in")
      BFigure(
        "Coming in this week",
        money(Math.round(inSoon.sumOf { it.amountAud ?: 0.0 })),
        if (inSoon.isEmpty()) "nothing due this week"
        else "${inSoon.size} payment${if (inSoon.size == 1) "" else "s"} by ${dayWord(
          d.due(inSoon.last())
        )}",
      )
      // Missing amounts count as zero in every sum, and each total is rounded to whole dollars.
      val outSoon = d.unpaidSoon("out")
      BFigure(
        "Going out",
        money(Math.round(outSoon.sumOf { it.amountAud ?: 0.0 })),
        if (outSoon.isEmpty()) "nothing to pay this week"
        else outSoon.take(2).joinToString(", ") { it.name.orEmpty() },
      )
    } else {
      val bills = d.unpaidSoon("out")
      // A bill due today is not overdue; only dates strictly before today count.
      val overdue = bills.filter { d.due(it) < LocalDate.now() }
      BFigure(
        "Bills this week",
        money(Math.round(bills.sumOf { it.amountAud ?: 0.0 })),
        if (bills.isEmpty()) "nothing to pay"
        else
          "${bills.size} bill${if (bills.size == 1) "" else "s"}" +
            (if (overdue.isEmpty()) "" else " · ${overdue.size} overdue"),
        if (overdue.isEmpty()) null else Look.bad,
      )
      // Due today is included here, and sorting puts the soonest payment first, so only that one
      // amount is shown, not a sum.
      val ins =
        d.occurrences
          .filter { it.direction == "in" && it.status != "paid" && d.due(it) >= LocalDate.now() }
          .sortedBy { d.due(it) }
      BFigure(
        "Coming in",
        money(Math.round(ins.firstOrNull()?.amountAud ?: 0.0)),
        ins.firstOrNull()?.let { "${it.name ?: "next"} lands ${dayWord(d.due(it))}" } ?: "nothing due",
      )
      // The count comes from each service's state while the warning colour follows the separate
      // failing flag.
      val up = d.services.count { it.state == "up" }
      val failing = d.services.any { it.failing }
      BFigure(
        "Servers",
        if (d.services.isEmpty()) "0" else "$up of ${d.services.size}",
        if (d.services.isEmpty()) "none watched" else if (failing) "one is not answering" else "answering",
        if (failing) Look.bad else null,
      )
    }
    // This figure ends the row in both branches.
    BFigure(
      "Tracked today",
      hoursText(d.trackedToday),
      d.running?.let { "${it.projectName ?: "Work"}, running now" }
        ?: "${d.p.today?.doneToday ?: 0} done today",
      if (d.running == null) null else Look.liveInk,
    )
  }
}
