package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * Fixed ink for dark variants, independent of the Look theme.
 */
private val E_INK = Color(0xFF0F172A)

@Composable private fun InvLineRow(k: String, v: String, total: Boolean = false, dark: Boolean = true) {
    val inkC = if (dark) E_INK else Look.ink
    // Padding comes before background so a total row's top gap stays outside the tint; the second
    // padding insets text inside it.
    Row(
        Modifier.fillMaxWidth().padding(top = if (total) sdp(4f) else 0.dp)
            .background(if (total) (if (dark) Color.Black.copy(alpha = 0.055f) else Look.ink.copy(alpha = 0.055f)) else Color.Transparent, RoundedCornerShape(sdp(9f)))
            .padding(horizontal = if (total) sdp(12f) else 0.dp, vertical = if (total) sdp(9f) else sdp(5f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.Top,
    ) {
        // Label is weighted and ellipsized while the amount is not, so the amount is measured
        // first and a long label truncates instead of squeezing it.
        T(k, Look.inter(13f, if (total) W.Black else W.Regular),
            inkC, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Amount column uses tabular figures so values line up.
        T(v, Look.inter(13f, if (total) W.Black else W.Regular, tabular = true),
            inkC, maxLines = 1)
    }
}

/**
 * Dark uses E_INK with white text; otherwise theme ink with Look.sheet text, slightly taller.
 */
@Composable private fun PayButton(t: String, dark: Boolean = true) {
    Box(
        Modifier.fillMaxWidth().padding(top = sdp(if (dark) 12f else 14f))
            .height(sdp(if (dark) 36f else 38f))
            .background(if (dark) E_INK else Look.ink, RoundedCornerShape(sdp(if (dark) 9f else 10f))),
        contentAlignment = Alignment.Center,
    ) { T(t, Look.inter(if (dark) 13f else 13.5f, W.Bold), if (dark) Color.White else Look.sheet, maxLines = 1) }
}
