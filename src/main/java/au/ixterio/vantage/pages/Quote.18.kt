package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// A label/value row. A leading row uses the larger font, a top gap and lets the label fill the width;
// otherwise the pair is pushed to the end and the value gets a minimum width.
@Composable
private fun Sum(left: String, right: String, leading: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = if (leading) 6.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted spacer takes the free width, pushing label and value to the end. As a child
        // it also gets an 8dp gap from spacedBy.
        if (!leading) Spacer(Modifier.weight(1f))
        T(left, Look.inter(if (leading) 14f else 13f),
            color = if (leading) Look.ink else Look.ink2,
            modifier = if (leading) Modifier.weight(1f) else Modifier,
        )
        // Non-leading values get at least sdp(96f) of width, aligned to the end, so labels in
        // stacked rows end at one edge while values fit that width.
        Box(modifier = if (leading) Modifier else Modifier.widthIn(min = sdp(96f)), contentAlignment = Alignment.CenterEnd) {
            // The value is held to one line.
            T(right, Look.inter(if (leading) 14f else 13f, W.Semibold, italic = true),
                color = Look.ink,
                maxLines = 1,
            )
        }
    }
}
