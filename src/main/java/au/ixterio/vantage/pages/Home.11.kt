package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Locale for the short weekday labels.
private val AU: Locale = Locale.ENGLISH

// ── What shipped this week ────────────────────────────────────────────
@Composable private fun Shipped(d: HomeData) {
    // Rolling window in milliseconds, not the calendar week: 7 × 86,400,000 = 604,800,000 ms back
    // from now.
    val cutoff = System.currentTimeMillis() - 7 * 86_400_000.0
    val items = (d.p.progress?.recent.orEmpty()).filter {
        // Entries with no timestamp count as 0.0, so they always fall outside the window.
        d.b.ownsProject(it.projectName, d.tagged) && ((it.ts ?: 0.0) > cutoff)
    }
    BSectionTitle("Shipped this week", Modifier.padding(bottom = sdp(6f)))
    if (items.isEmpty()) {
        Box(Modifier.height(sdp(42f)), contentAlignment = Alignment.CenterStart) {
            T("Nothing shipped yet this week.", Look.inter(14f), color = Look.ink3)
        }
    }
    // At most three rows are drawn. When the list is empty, only the placeholder above shows.
    items.take(3).forEachIndexed { i, it ->
        if (i > 0) BHairline()
        Row(
            Modifier.heightIn(min = sdp(42f)).padding(vertical = sdp(10f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SF("checkmark", 11f * s, tint = Look.liveInk)
            T(it.title ?: "", Look.inter(14f), color = Look.ink2, modifier = Modifier.weight(1f))
            val day = it.ts?.let { ms -> dateOf(ms) }
            val label = when {
                day == null -> ""
                // Every other date gets a short English weekday, such as "Mon". An item without a
                // timestamp gets an empty label.
                day == LocalDate.now() -> "Today"
                else -> day.format(DateTimeFormatter.ofPattern("EEE", AU))
            }
            T(label, Look.inter(13f), color = Look.ink3)
        }
    }
}
