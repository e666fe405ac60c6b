package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

/** Fill, edge and ink colours together with the word shown. */
internal data class TLook(
    val fill: Color,
    val edge: Color,
    val ink: Color,
    val word: String,
)
