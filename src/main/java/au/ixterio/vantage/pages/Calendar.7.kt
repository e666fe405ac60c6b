package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

@Composable
private fun TimePick(
    at: LocalDateTime,
    from: LocalDateTime?,
    pick: (LocalDateTime) -> Unit,
) {
    // 15-minute slots; on the day of `from` they begin after it
    val now = at.hour * 60 + at.minute
    // The first slot is the next quarter hour strictly after `from`, so 9:07 and 9:15 both start
    // at 9:30 and 9:15 respectively: 9:07 gives 9:15, 9:15 gives 9:30. On any other day, slots
    // start at midnight.
    val first = from
        ?.takeIf { it.toLocalDate() == at.toLocalDate() }
        ?.let { it.hour * 60 + it.minute }
        ?.let { (it / 15) * 15 + 15 }
        ?: 0
    // The end is exclusive, so the last slot is 23:45. A `from` after 23:45 on the same day leaves
    // no slots.
    val slots = (first until 1440 step 15).toList()

    // scroll once so the selected slot sits a few rows below the top
    val scroll = rememberScrollState()
    val density = LocalDensity.current.density
    // This is keyed on Unit, so it scrolls only on first composition, not when `at` changes.
    LaunchedEffect(Unit) {
        // If every slot is before `now`, indexOfFirst gives -1, so this falls back to the top.
        val i = slots.indexOfFirst { it >= now }.coerceAtLeast(0)
        // Rows are 28dp and 84dp is three rows, converted to pixels. For example, i=10 gives
        // 196dp.
        scroll.scrollTo(((i * 28 - 84) * density).toInt().coerceAtLeast(0))
    }

    Column(
        Modifier
            .fillMaxWidth()
            .height(196.dp)
            .background(Look.paper, RoundedCornerShape(10.dp))
            .verticalScroll(scroll)
            .padding(4.dp),
    ) {
        slots.forEach { m ->
            val t = at.toLocalDate().atStartOfDay().plusMinutes(m.toLong())
            // Only an exact match is marked; at 9:07 no row is highlighted.
            val here = m == now
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .background(if (here) Look.accent else Color.Transparent, RoundedCornerShape(6.dp))
                    .press { pick(t) }
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T(
                    BoxCalendar.time(t.toLocalTime()),
                    Look.inter(13f, if (here) W.Bold else W.Medium),
                    if (here) Look.onAccent else Look.ink,
                )
                if (from != null) {
                    val dur = ChronoUnit.MINUTES.between(from, t)
                    val hr = dur / 60
                    val mn = dur % 60
                    T(
                        "· " + when {
                            // For example, 45 shows "45 min", 120 shows "2 hr", and 135 shows "2
                            // hr 15 min".
                            hr == 0L -> "$dur min"
                            mn == 0L -> "$hr hr"
                            else -> "$hr hr $mn min"
                        },
                        Look.inter(12f),
                        if (here) Look.onAccent.copy(alpha = 0.8f) else Look.ink3,
                    )
                }
                Spacer(Modifier.weight(1f))
                if (here) SF("checkmark", 10f, Look.onAccent)
            }
        }
    }
}
