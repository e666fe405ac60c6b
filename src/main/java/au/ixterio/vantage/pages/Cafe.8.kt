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
  // Open from hour 12 through hour 18 by the device clock; 19:00 and later, or before 12:00, counts
  // as after hours.
  val afterHours = c.get(Calendar.HOUR_OF_DAY) >= 19 || c.get(Calendar.HOUR_OF_DAY) < 12
  return if (afterHours) "We trade 12pm to 7pm." else null
}

/** A dollar amount with two decimals, or empty when missing or not positive. */
internal fun price(cents: Double?): String =
  if (cents == null || cents <= 0) "" else "\$" + "%.2f".format(cents)

