package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T

// Heading row: a title with an optional count beside it, both aligned on their baseline.
@Composable
private fun heading(title: String, count: Int? = null) {
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both texts use alignByBaseline, so the 19f and 15f sizes share one baseline rather than
        // their bottom edges.
        T(title, Look.inter(19f, W.Bold), Look.ink, Modifier.alignByBaseline())
        // Only null hides the count; a count of zero still shows as "0".
        if (count != null) T("$count", Look.inter(15f, W.Medium), Look.ink3, Modifier.alignByBaseline())
    }
}
