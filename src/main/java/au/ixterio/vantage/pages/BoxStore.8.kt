package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// One numbered step, rendered inline: a small rounded badge with the step number on the left,
// the step text on the right. Step text is [parts] - word/bold pairs joined into one flowing sentence.
@Composable
private fun StoreStep(n: Int, parts: List<Pair<String, Boolean>>) {
    // Top alignment keeps the badge beside the first line when the step text wraps onto several
    // lines, instead of centering it against the whole paragraph.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(sdp(11f))   // spacing between the badge and the text
    ) {
        // The numbered badge.
        Box(
            modifier = Modifier.size(sdp(24f)).background(Look.rule, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) { T(n.toString(), Look.inter(12f, W.Semibold), Look.ink2) }
        BasicText(
            text = buildAnnotatedString {
                // Pieces are appended back to back with no separator, so any spaces between words
                // must be inside the strings themselves. A true flag gives SemiBold, false gives
                // Normal, and an empty list renders empty text.
                for ((w, bold) in parts) withStyle(SpanStyle(fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)) { append(w) }
            },
            modifier = Modifier.padding(top = sdp(3f)), // nudged down to align with the badge
            style = Look.inter(14f).copy(color = Look.ink)   // readable body text
        )
    }
}
