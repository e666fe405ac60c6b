package au.ixterio.vantage.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look

/**
 * Square icon tile with rounded corners, filled with Look.rule; the icon glyph is centred inside
 * it.
 */
@Composable
fun SetTile(icon: String) {
    Box(
        modifier = Modifier
            .size(sdp(34f))
            .background(Look.rule, RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center,
    ) { SF(icon, 14f * s, Look.ink2) }
}

/**
 * Settings row whose trailing slot shows value as plain text; no tap handler is passed.
 */
@Composable
fun SetLine(title: String, value: String) {
    SetRow(title, trail = { T(value, Look.inter(13.5f), Look.ink2) })
}
