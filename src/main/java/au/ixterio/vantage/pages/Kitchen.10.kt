package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Full-width accent button; shows a spinner in place of the icon while busy and ignores presses then.
@Composable private fun TicketButton(title: String, icon: String, busy: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().press(enabled = !busy, onClick = onClick).height(sdp(48f)).background(Look.accent, RoundedCornerShape(12.dp)),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically) {
        // Spinner and icon are alternatives, so only one ever sits before the title.
        if (busy) Spinner(tint = Look.onAccent) else SF(icon, size = 14f * s, tint = Look.onAccent)
        T(title, font = Look.inter(16f, W.Bold), color = Look.onAccent)
    }
}

/**
 * Pill badge. The count is inserted exactly as given, with no pluralising or range check.
 */
@Composable fun BigOrderBadge(items: Int) {
    // RoundedCornerShape(50) means 50 percent, so both ends are fully round. The 13% warn fill
    // sits behind text and icon drawn in the same warn colour.
    Row(
        Modifier
            .background(Look.warn.copy(alpha = 0.13f), RoundedCornerShape(50))
            .padding(horizontal = sdp(8f), vertical = sdp(3f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(5f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SF("person.3.fill", size = 10.5f * s, tint = Look.warn)
        // One line with no soft wrap, so a long count widens the pill instead of adding a line.
        T("Big order · $items items", font = Look.inter(12f, W.Bold), color = Look.warn, maxLines = 1, softWrap = false)
    }
}
