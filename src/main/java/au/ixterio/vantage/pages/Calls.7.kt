package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

/** One call in progress: live dot, the contact's name, who is on the call, and a running clock. */
@Composable
private fun LiveRow(c: LiveSummary, assistant: String?, on: Boolean, open: () -> Unit) {
    // Background and press come before padding, so the highlight and the tap target cover the
    // padded area too, not just the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (on) Look.paper else Color.Transparent)
            .press(onClick = open)
            .bottomRule()
            .padding(horizontal = sdp(14f), vertical = sdp(11f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CallLiveDot()
        // Weight 1f gives this column the width left over after the dot and the clock, so a long
        // name is cut to one line instead of pushing the clock off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(2f)),
        ) {
            T(
                c.name,
                Look.inter(14f, W.Semibold),
                Look.ink,
                maxLines = 1,
            )
            // Outgoing calls read as "calling them", anything else as an ongoing call.
            val who = assistant ?: "The assistant"
            val verb = if (c.direction != "out") "on a call with them" else "calling them"
            T(
                "$who is $verb",
                Look.inter(12.5f),
                Look.ink3,
            )
        }
        LiveClock(since = c.startedAt)
    }
}
