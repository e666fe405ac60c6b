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

/** Linear-steps list. */
val CONNECT_STEPS = listOf(
    "Sign in to Vantage with your staff email and the provided password.",
    "Allow the Upcall prompt; click \"Open & Allow\", then click \"Continue\".",
    "You'll see a spinner and the text \"Updating QuestSuite\". Wait until Quest has been updated.",
    "Once Quest has been updated, click \"Connect\".",
)

@Composable
fun Problem(text: String) {
    // Top alignment keeps the icon beside the first line when the message wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top) {
        // Icon and text share the 12.5 size and Look.bad colour. The 1.dp top padding nudges the
        // icon down toward the first text line.
        BoxIcon("exclamationmark.circle.fill", 12.5f, Look.bad, Modifier.padding(top = 1.dp))
        T(text, Look.inter(12.5f, W.Medium), Look.bad)
    }
}
