package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

// A headline figure with a label and an optional context line. [tone] optionally colours the
// value.

internal class Fig(
  val label: String,
  val value: String,
  val context: String? = null,
  val tone: Color? = null,
)
