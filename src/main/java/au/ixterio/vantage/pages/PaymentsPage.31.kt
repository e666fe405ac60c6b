package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/**
 * Renders each string as a numbered row. An empty list renders an empty column.
 */
@Composable
private fun Steps(items: List<String>) = Column {
    // Within an item, split("*") puts marked text at odd indexes: "Tap *Save* now" gives ["Tap ",
    // "Save", " now"], so only "Save" is emphasized. An unclosed '*' emphasizes everything after
    // it.
    items.forEachIndexed { i, t ->
        Row(Modifier.padding(vertical = sdp(5f)), horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(sdp(20f)).background(MS.field, CircleShape), contentAlignment = Alignment.Center) {
                // The badge shows i + 1 so numbering starts at 1.
                T("${i + 1}", Look.inter(11f, W.Bold), Look.ink2)
            }
            // Parts between '*' markers are emphasized.
            AT(buildAnnotatedString { t.split("*").forEachIndexed { j, part -> if (j % 2 == 1) withStyle(SpanStyle(color = Look.ink, fontWeight = FontWeight.W600)) { append(part) } else append(part) } }, style = Look.inter(13f).copy(lineHeight = (18.2f * s).sp), color = Look.ink2, modifier = Modifier.weight(1f).padding(top = sdp(1f)))
        }
    }
}
