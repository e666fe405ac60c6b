package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// A single job row: a connector logo, the title and details, an optional status and
// amount, and a chevron when the row can be opened.
@Composable
private fun JRow(
    compact: Boolean,
    kind: String, title: String, detail: String, at: String,
    status: Pair<String, Color>?, amount: String, amountColor: Color,
    opens: (() -> Unit)? = null,
) {
    // Rows without an open action get no press handling.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (opens != null) Modifier.press { opens() } else Modifier)
            .padding(horizontal = 20f.sdp, vertical = 10f.sdp),
        horizontalArrangement = Arrangement.spacedBy(12f.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ConnectorLogo(kind, 30f.sdp)
        // Weight 1 gives title and details whatever width the logo, fixed slots and chevron leave
        // over.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2f.sdp)) {
            T(title, Look.inter(14f, W.Semibold), Look.ink, maxLines = 2)
            if (detail.isNotEmpty())
                T(detail, Look.inter(12.5f), Look.ink3, maxLines = 2)
            // Only the compact layout puts the time here; the wide layout gives it its own column.
            if (compact && at.isNotEmpty())
                T(at, Look.inter(12.5f), Look.ink3)
        }
        if (compact) {
            // Amount above the status, both aligned to the end of the row.
            Column(verticalArrangement = Arrangement.spacedBy(5f.sdp),
                horizontalAlignment = Alignment.End) {
                if (amount.isNotEmpty())
                    T(amount, Look.inter(14f, W.Bold, mono = true), amountColor, maxLines = 1, softWrap = false)
                if (status != null) DotWord(status.first, status.second)
            }
        } else {
            // Fixed-width slots keep the columns aligned down the list.
            T(at, Look.inter(12.5f), Look.ink3,
                Modifier.width(136f.sdp), maxLines = 1)
            // The box is laid out even when there is no status, so rows without one keep the same
            // column positions.
            Box(Modifier.width(112f.sdp), contentAlignment = Alignment.TopStart) {
                if (status != null) DotWord(status.first, status.second)
            }
            // A minimum rather than fixed width lets a long amount widen its slot, while shorter
            // ones stay right-aligned in at least 92.
            Box(Modifier.widthIn(min = 92f.sdp), contentAlignment = Alignment.CenterEnd) {
                T(amount, Look.inter(14f, W.Bold, mono = true), amountColor, maxLines = 1, softWrap = false)
            }
        }
        // The chevron appears exactly when the row is pressable.
        if (opens != null)
            SF("chevron.right", 11f * s, Look.ink3)
    }
}
