package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.softShadow

/**
 * Selection wins over hover: a selected tile always gets the accent border, and hover only shows a
 * border on unselected tiles.
 */
@Composable private fun Modifier.quoteTileBack(on: Boolean, hover: Boolean): Modifier {
    // Shared by fill and border so their corners match; the shadow's 12.dp radius matches too.
    val shape = RoundedCornerShape(12.dp)
    return this
        .then(if (on) Modifier.softShadow(0.10f, 6f, 2f, radius = 12.dp) else Modifier)
        .background(if (on) Look.raised else Look.sunk, shape)
        .border(width = if (on) 1.5.dp else 1.dp,
            color = if (on) Look.accent.copy(alpha = 0.85f) else if (hover) Look.rule2 else Color.Transparent,
            shape = shape)
}

/**
 * The box stays 17.dp when off, so toggling doesn't shift layout.
 */
@Composable private fun Tick(on: Boolean) {
    Box(
        modifier = Modifier.size(17.dp)
            .background(if (on) Look.accent else Color.Transparent, RoundedCornerShape(5.dp))
            .border(1.5.dp, if (on) Look.accent else Look.ink3.copy(alpha = 0.6f), RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center,
    ) { if (on) SF("checkmark", 8.5f, Look.onAccent) }
}
