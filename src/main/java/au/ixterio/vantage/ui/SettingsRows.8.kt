package au.ixterio.vantage.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

// Settings row: a label with an optional description on the left and a toggle on the right.
@Composable
fun B3ToggleRow(label: String, about: String? = null, on: Boolean, flip: () -> Unit) =
    Row(
        Modifier.fillMaxWidth().bottomRule(Look.rule).heightIn(min = sdp(54f)).padding(vertical = sdp(11f)),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text all width the toggle leaves, so long labels wrap instead of
        // pushing the toggle off the right edge.
        Column(Modifier.weight(1f)) {
            T(label, Look.inter(14f, W.Medium), Look.ink)
            // A null description leaves a single-line row.
            if (about != null) T(about, Look.inter(12f), Look.ink3)
        }
        // Only the toggle receives flip; the row itself sets no click handler.
        B3Toggle(on, flip)
    }
