package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** Who checked the transfer. */
@Composable
private fun CheckedBy(by: String, byName: String?) {
    Row(
        Modifier.padding(start = sdp(4f), top = sdp(8f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(7f))
    ) {
        ConnectorLogo(by, sdp(18f))
        T(
            "Checked by " + MoneySend.short(by, byName ?: by),
            Look.inter(12.5f, W.Semibold), Look.ink2
        )
    }
}

/** Summary line for a list of transfers. */
private fun transfersLine(list: List<MoneySend.Transfer>): String {
    val held = list.count { it.status == "held" }
    val going = list.count { it.status == "processing" }
    // Held outranks processing, so a list with both shows only the held count. The empty check
    // comes after them, but an empty list has neither count anyway.
    return when {
        held > 0 -> "$held held for review"
        going > 0 -> "$going processing"
        list.isEmpty() -> "None in the last 30 days"
        else -> "Last 30 days"
    }
}

@Composable
fun StatusPill(t: MoneySend.Transfer, big: Boolean = false) {
    // One tint serves both parts: full strength for the text, 13% alpha for the pill fill.
    val c = MoneySend.tint(t.status)
    Box(
        modifier = Modifier
            .height(sdp(if (big) 30f else 24f))
            .background(c.copy(alpha = 0.13f), CircleShape)
            .padding(horizontal = sdp(if (big) 12f else 9f)),
        contentAlignment = Alignment.Center
    ) {
        T(t.words, Look.inter(if (big) 14f else 12f, W.Bold), c, maxLines = 1)
    }
}
