package au.ixterio.vantage.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

/** Draws a 1dp line of color [c] along the top edge. */
private fun Modifier.topRule(c: Color): Modifier = drawBehind {
    // Centring at y = 0.5 keeps a one-pixel stroke wholly inside the top edge instead of half
    // above it.
    drawLine(c, Offset(0f, 0.5f), Offset(size.width, 0.5f), 1.dp.toPx())
}

/** Draws a 1dp line of color [c] along the bottom edge. */
private fun Modifier.bottomRule(c: Color): Modifier = drawBehind {
    // Mirrors topRule: height - 0.5 keeps a one-pixel stroke inside the bottom edge.
    drawLine(
        c,
        Offset(0f, size.height - 0.5f),
        Offset(size.width, size.height - 0.5f),
        1.dp.toPx()
    )
}

/** A group of settings rows with an optional title, ruled along its top edge. */
@Composable
fun SetGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.padding(bottom = sdp(24f))) {
        title?.let {
            T(it, Look.inter(12.5f, W.Semibold), Look.ink3,
                Modifier.padding(bottom = sdp(4f)))
        }
        // The rule sits on the inner column, so it runs between the title and the rows, not above
        // the title.
        Column(Modifier.fillMaxWidth().topRule(Look.rule)) {
            content()
        }
    }
}
