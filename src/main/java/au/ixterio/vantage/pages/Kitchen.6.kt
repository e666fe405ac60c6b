package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun KitchenWait(wait: Kitchen.Wait) {
    BCard(pad = 22f) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                T("Wait now", Look.inter(12.5f, W.Medium), Look.ink3)
                T("${wait.minutes} min", Look.inter(38f, W.Black, tracking = -1f, mono = true), Look.ink)
                // Shown only while wait is not learned, marking the minutes as an initial
                // estimate.
                if (!wait.learned) T("First guess", Look.inter(13f), Look.ink3)
            }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                T("In the kitchen", Look.inter(12.5f, W.Medium), Look.ink3)
                T("${wait.open}", Look.inter(38f, W.Black, tracking = -1f, mono = true), Look.ink)
            }
            // The weighted spacer takes all leftover width, so the status column sits at the right
            // edge. The 40 gap still applies on both sides of the spacer.
            Spacer(Modifier.weight(1f))
            Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(7f)), verticalAlignment = Alignment.CenterVertically) {
                    // The dot and the label both switch to the warning colour together when busy.
                    Box(Modifier.size(sdp(8f)).background(if (wait.busy) Look.warn else Look.good, CircleShape))
                    T(
                        if (wait.busy) "Busy" else "Running smoothly",
                        Look.inter(15f, W.Semibold),
                        if (wait.busy) Look.warn else Look.ink,
                    )
                }
                // The note appears only when busy. Its width is capped so a long minute quote
                // wraps instead of pushing into the figures.
                if (wait.busy) T(
                    "Vee still takes orders, quoting ${wait.minutes} min.",
                    Look.inter(13.5f), Look.ink2,
                    Modifier.widthIn(max = sdp(340f)),
                )
            }
        }
    }
}
