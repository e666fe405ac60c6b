package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp


/** An underlined set of money-centre tabs — ink + 3dp underline for the chosen one, a count beside the title. */
@Composable
fun MTabs(tabs: List<MTab>, on: String, modifier: Modifier = Modifier, pick: (String) -> Unit) {
    // Tabs laid out in a row, 26 apart, aligned to the top.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(26f)), verticalAlignment = Alignment.Top) {
        for (t in tabs) {
            // Matched by id only. If no tab has the id on, none is underlined, and tabs sharing an
            // id all show as chosen.
            val isOn = on == t.id
            // Each tab: padding 6 top / 10 bottom, items 7 apart; the chosen one gets a 3dp ink bar,
            // rounded at 2dp, along its full width at the bottom edge.
            val ink = Look.ink
            Row(
                Modifier.press { pick(t.id) }
                    .drawBehind {
                        // drawBehind comes before padding, so it sees the padded size and the bar
                        // lies along the bottom padding, below the text. Its height is scaled by
                        // s, but its corner radius is not.
                        if (isOn) drawRoundRect(
                            ink,
                            Offset(0f, size.height - 3.dp.toPx() * s),
                            Size(size.width, 3.dp.toPx() * s),
                            CornerRadius(2.dp.toPx()),
                        )
                    }
                    .padding(top = sdp(6f), bottom = sdp(10f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(7f)),
                verticalAlignment = Alignment.Top,
            ) {
                T(t.title, Look.inter(14.5f, W.Semibold),
                    if (isOn) Look.ink else Look.ink3, maxLines = 1, softWrap = false)
                // Optional count beside the title, in the warn colour when the tab is flagged.
                if (t.count != null) {
                    // Only null hides the count, so a count of 0 still shows "0". The warn flag
                    // tints the count, never the title.
                    T("${t.count}", Look.inter(14.5f, W.Semibold),
                        if (t.warn) Look.warn else Look.ink3, maxLines = 1, softWrap = false)
                }
            }
        }
    }
}
