package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

/** One mail kind: its label, icon, how it works and a few short points. */
class MailKind internal constructor(
    val id: String,
    val name: String,
    val icon: String,
    val kind: String,
    val how: String,
    val tint: Color,
    val short: List<String>,
)
