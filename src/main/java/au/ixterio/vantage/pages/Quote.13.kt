package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Tile for a quote option: its title row, optional struck-through text, price row and margin note.
@Composable
private fun Tile(
    on: Boolean, name: String, icon: String, struck: String?, margin: String?,
    action: () -> Unit, locked: Boolean = false, price: @Composable () -> Unit,
) {
    // One interaction source feeds both the hover flag used by the background and the press
    // handler.
    val (src, h) = rememberHover()
    // Background and press come before padding, so the padded edge is tinted and clickable too;
    // fillMaxHeight with the minimum lets tiles in one row share a height.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight().heightIn(min = sdp(104f)).quoteTileBack(on, h)
            .alpha(if (locked) 0.85f else 1f)
            .press(interactionSource = src, action = action).padding(sdp(12f)),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The weight lets the name wrap to three lines while the tick keeps its own width.
            T(
                name, style = Look.inter(14f, W.Semibold), color = if (on) Look.ink else Look.ink2,
                modifier = Modifier.weight(1f), maxLines = 3,
            )
            Tick(on)
        }
        // Pushes the notes and the price row to the bottom of the tile.
        Spacer(Modifier.weight(1f).heightIn(min = 6.dp))
        struck?.let {
            T(it, style = Look.inter(11.5f).copy(textDecoration = TextDecoration.LineThrough), color = Look.ink3)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            price()
            // Pushes the icon to the right edge, after the price.
            Spacer(Modifier.weight(1f))
            SF(icon, size = 12f * s, color = Look.ink3)
        }
        // Shown only for a non-empty margin.
        margin?.takeIf { it.isNotEmpty() }?.let {
            Box(Modifier.padding(top = 3.dp)) { QuoteMargin(it, on) }
        }
    }
}
