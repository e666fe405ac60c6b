package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.S
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * maxLines defaults to Int.MAX_VALUE, so the text is never truncated unless a caller passes a
 * limit.
 */
@Composable private fun CopyWell(label: String, text: String, maxLines: Int = Int.MAX_VALUE) {
    // "Copied" state resets whenever the text changes
    var copied by remember(text) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the label take the spare width and keeps the button at the row's end.
            T(label, Look.inter(12.5f, W.Medium), Look.ink3, modifier = Modifier.weight(1f))
            // Once tapped, the button shows "Copied" until the text changes; later taps copy again
            // without changing the label.
            PillButton(if (copied) "Copied" else "Copy", if (copied) "checkmark" else "doc.on.doc",
                onClick = { copy(text); copied = true })
        }
        Box(Modifier.fillMaxWidth()
            .background(Look.paper, RoundedCornerShape(12.dp))
            .border(1.dp, Look.rule, RoundedCornerShape(12.dp))
            .padding(sdp(14f))) {
            SelectionContainer {
                // Line height is 1.45 × 12.5 × S; with S = 1 that is about 18.1sp.
                T(text, Look.inter(12.5f, mono = true).copy(lineHeight = (12.5f * S * 1.45f).sp),
                    Look.ink, maxLines = maxLines)
            }
        }
    }
}
