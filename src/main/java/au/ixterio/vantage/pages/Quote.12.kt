package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T

// Splits the quote's text on its separator, shows the other details first,
// then the "makes" part beneath them, in the accent colour when on.
@Composable
private fun QuoteMargin(text: String, on: Boolean) {
    val parts = text.split(" · ")
    val makes = parts.firstOrNull { it.lowercase().startsWith("makes") }
    // Only the first "makes" part is shown, but this drops every part starting with it, so extra
    // ones vanish.
    val rest = parts.filter { !it.lowercase().startsWith("makes") }
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        if (rest.isNotEmpty()) T(rest.joinToString(" · "), Look.inter(11.5f), Look.ink3)
        // The prefix matches in any case, so the first letter is capitalised for display.
        if (makes != null) T(makes.replaceFirstChar { it.uppercase() }, Look.inter(11.5f, W.Medium), if (on) Look.accent2 else Look.ink3)
    }
}
