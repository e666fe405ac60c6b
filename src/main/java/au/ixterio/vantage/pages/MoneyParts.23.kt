package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** Section heading with an optional aside and a trailing slot, followed by the content. */
@Composable
fun MSection(
    title: String,
    aside: String? = null,
    top: Float = 36f,
    trailing: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // top is in sdp units and spaces the section from whatever precedes it.
    Column(Modifier.fillMaxWidth().padding(top = top.sdp())) {
        Row(Modifier.fillMaxWidth().padding(bottom = 6f.sdp()), horizontalArrangement = Arrangement.spacedBy(8f.sdp()), verticalAlignment = Alignment.CenterVertically) {
            T(title, Look.inter(17f, W.Black, -0.2f), Look.ink, maxLines = 1)
            // Weighted with fill false, the aside shares the leftover width with the spacer, so a
            // long aside ellipsizes instead of pushing the trailing slot off the row.
            if (aside != null) T(aside, Look.inter(12.5f), Look.ink3, Modifier.weight(1f, false), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Takes the remaining width so the trailing slot always sits at the right edge.
            Spacer(Modifier.weight(1f))
            trailing()
        }
        content()
    }
}
