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
