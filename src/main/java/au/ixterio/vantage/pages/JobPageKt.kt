package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// ───── Per-source chips (or a single source's logo + name) ─────
@Composable
private fun Sources(
    j: BoxJobs.Job,
    source: String?,
    pick: (String?) -> Unit,
    modifier: Modifier,
) {
    // An empty list takes the chip branch and shows only "All 0 sources". The single-source row
    // has no click handler, so pick is never called there.
    if (j.sources.size == 1) {
        // Only one source: show its logo and name instead of chips.
        val only = j.sources[0]
        Row(
            modifier
                .height(sdp(34f))
                .background(Look.rule, RoundedCornerShape(10.dp))
                .padding(start = sdp(6f), end = sdp(12f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
        ) {
            ConnectorLogo(only.kind, sdp(22f))
            T(only.name, Look.inter(13.5f, W.Semibold), Look.ink)
            // Any health value other than exactly "ok", including a different case, shows the
            // warning dot.
            if (only.health != "ok") {
                Box(Modifier.size(sdp(6f)).background(Look.warn, CircleShape))
            }
        }
    } else {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
            verticalArrangement = Arrangement.spacedBy(sdp(6f)),
        ) {
            // A null source means all sources, so this chip is selected exactly when nothing
            // narrower is picked.
            Chip(null, "All ${j.sources.size} sources", true, source == null) { pick(null) }
            for (s in j.sources) {
                // Selection is matched by kind, so sources sharing a kind highlight together and
                // pick the same value.
                Chip(s.kind, s.name, s.health == "ok", source == s.kind) { pick(s.kind) }
            }
        }
    }
}
