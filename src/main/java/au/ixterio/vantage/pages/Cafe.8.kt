package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.util.Calendar

data class MenuItem(val id: Int, val name: String, val blurb: String?, val price: Double?, val category: String?)

private val TABS = listOf("PRIMANTI", "KABABU", "DANAZE", "SUFOOD", "DRINKS")
private fun greeting(): String {
  val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
  /**
   * Hour 12 already gives "Good afternoon", and hour 18 gives "Good evening".
   */
  return if (hour < 12) "Good morning" else if (hour < 18) "Good afternoon" else "Good evening"
}

/**
 * The reason the cafe is closed, or null when it's ordering. Times are wall clock on the device.
 */
internal fun closedReason(): String? {
  val c = Calendar.getInstance()
  val day = c.get(Calendar.DAY_OF_WEEK)
  if (day == Calendar.SUNDAY) return "We don't trade Sundays."
  // Open from hour 6 through hour 18 by the device clock; 19:00 and later, or before 06:00, counts
  // as after hours.
  val afterHours = c.get(Calendar.HOUR_OF_DAY) >= 19 || c.get(Calendar.HOUR_OF_DAY) < 6
  return if (afterHours) "We trade 12pm to 7pm." else null
}

/** A dollar amount with two decimals, or empty when missing or not positive. */
internal fun price(cents: Double?): String =
  if (cents == null || cents <= 0) "" else "\$" + "%.2f".format(cents)

private fun sentence(d: CafeOrder.Detail): String {
  // Only the first space-separated word of the name is used; a null name reads "A caller".
  val who = d.caller.name?.split(" ")?.firstOrNull() ?: "A caller"
  val total = CafeHome.money(d.totals.total)
  return when {
    // A payment outranks any status, so a paid order never reads as released; " by …" is dropped
    // when via is null.
    d.paid != null -> "$who paid $total${d.paid.via?.let { " by $it" } ?: ""} at ${CafeOrder.time(d.paid.at)}."
    d.status == "released" -> "${who}'s order for $total was never paid, so the kitchen never saw it."
    else -> "$who ordered $total. Waiting for payment."
  }
}

@Composable
private fun MoneyLine(label: String, cents: Double, bold: Boolean = false) {
  Row(Modifier.fillMaxWidth().padding(top = sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
    T(label, Look.inter(if (bold) 15f else 13.5f, if (bold) W.Semibold else W.Regular),
      if (bold) Look.ink else Look.ink3)
    Spacer(Modifier.weight(1f))
    // Tabular figures give every digit the same width, so amounts on stacked lines align.
    T(CafeHome.money(cents),
      Look.inter(if (bold) 17f else 13.5f, if (bold) W.Bold else W.Regular)
        .copy(
          fontFeatureSettings = "tnum"
        ),
      if (bold) Look.ink else Look.ink3)
  }
}
