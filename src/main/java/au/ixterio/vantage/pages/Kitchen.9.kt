/*
 * Builds small pieces for kitchen order tickets: a pill badge with an item count, a relative
 * pickup-time label, and a full-width action button. The badge and button are composables, while
 * pickupWords is a plain function that returns text. The button ignores taps while busy is true.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.s

import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter


@Composable
fun BigOrderBadge(items: Int) {
    // RoundedCornerShape(50) rounds the corners by 50 percent, which makes a pill, and the
    // background is the warn color at 14% alpha behind text in the full warn color.
    T("$items ITEMS", Look.inter(10.5f, W.Bold, tracking = 0.7f),
        color = Look.warn,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(Look.warn.copy(alpha = 0.14f))
            .padding(horizontal = s(7f), vertical = s(2.5f)))
}

private fun pickupWords(d: ZonedDateTime, now: Instant): String {
    // The time zone comes from CafeOpen.tz, and CafeOpen.mins receives the whole seconds from now
    // until d.
    val m = CafeOpen.mins(Duration.between(now.atZone(CafeOpen.tz), d).seconds)
    // The branches are checked in order: for example, m = 45 gives "in 45 min", m = 300 uses
    // CafeHome.clock, and m = 1500 gives the weekday and time in the "EEE h:mma" pattern.
    return when {
        m < 90 -> "in ${m} min"
        m < 60 * 24 -> CafeHome.clock(d)
        else -> DateTimeFormatter.ofPattern("EEE h:mma")
            .withZone(CafeOpen.tz).format(d)
    }
}

@Composable
private fun TicketButton(title: String, icon: String, busy: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(46.dp)
            .background(Look.accent2, RoundedCornerShape(12.dp))
            .clickable(enabled = !busy, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // An empty icon skips both the glyph and its 6dp spacer, so the title is centred alone.
        if (icon.isNotEmpty()) {
            SF(icon, 12f * s, Look.accentInk)
            Spacer(Modifier.width(6.dp))
        }
        T(title, Look.inter(15f, W.Bold), color = Look.accentInk)
    }
}
