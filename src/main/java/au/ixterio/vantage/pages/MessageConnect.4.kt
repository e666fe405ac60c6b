package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Row of optional extra content followed by a pill button that runs `go` once ready.
@Composable
private fun Actions(
    label: String,
    ready: Boolean,
    working: Boolean,
    go: () -> Unit,
    extra: @Composable RowScope.() -> Unit = {},
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        extra()
        // The weighted spacer takes the leftover width, pushing the button to the row's end
        // whatever `extra` holds.
        Spacer(Modifier.weight(1f))
        // Dimmed to 0.55 whenever the button is disabled, so the same condition drives both the
        // look and the enabled flag passed below.
        Box(Modifier.alpha(if (ready && !working) 1f else 0.55f)) {
            PillButton(
                if (working) "Checking…" else label,
                "arrow.right",
                ready && !working,
                onClick = remember(ready, working, go) {
                    // Clicks are ignored until ready and while a check is running.
                    { if (ready && !working) go() }
                },
            )
        }
    }
}

// Shows the problem message, if any.
@Composable
private fun Problem(p: String?) {
    // A null message draws nothing and reserves no space.
    if (p != null) {
        T(p, Look.inter(13.5f, W.Medium), Look.bad)
    }
}
