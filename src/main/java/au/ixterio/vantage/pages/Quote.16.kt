package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T

// A large and a small line of quote text in a bottom-aligned row.
@Composable private fun Fig(big: String, small: String) {
    // Bottom alignment lines up the 15 and 12.5 sized texts along their lower edge.
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
        T(big, Look.inter(15f, W.Bold, tabular = true), color = Look.ink)
        // The 1dp bottom padding lifts the smaller text just off the shared bottom edge.
        T(small, Look.inter(12.5f), color = Look.ink3, modifier = Modifier.padding(bottom = 1.dp))
    }
}
