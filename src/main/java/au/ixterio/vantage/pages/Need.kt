package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

import au.ixterio.vantage.model.PanelSection

/** One entry in the needs panel: what is missing, how to fix it, and which
 *  panel the fix lives in. */
internal class Need(
    val id: String,
    val dot: Color,
    val title: String,
    val detail: String,
    val action: String,
    /** The panel it goes to. */
    val to: PanelSection,
)
