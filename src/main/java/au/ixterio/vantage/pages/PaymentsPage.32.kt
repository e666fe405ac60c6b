package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Card showing an email header: subject, sender avatar, sender name, preview line, followed by custom content.
@Composable private fun EmailCard(
    subject: String, from: String, line: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer radius of 22 minus the 6 padding leaves 16, which matches the inner card's radius
    // so the two rounded borders stay concentric.
    Box(
        Modifier.fillMaxWidth().background(MS.field, RoundedCornerShape(sdp(22f)))
            .padding(sdp(6f)),
    ) {
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(sdp(16f)))
                .padding(start = sdp(16f), top = sdp(14f), end = sdp(16f), bottom = sdp(16f)),
        ) {
            T(subject, Look.inter(15f, W.Semibold), E_INK)
            Row(Modifier.padding(top = sdp(10f)), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(9f))) {
                // take(1) on an empty sender yields an empty string rather than throwing, so the
                // avatar renders as a blank dark circle.
                Box(
                    Modifier.size(sdp(28f)).background(Color(0xFF171717), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { T(from.take(1).uppercase(), Look.inter(10f, W.Bold), Color.White) }
                // The weight lets this column absorb the leftover width, keeping the "now" label
                // pinned at the row's end.
                Column(Modifier.weight(1f)) {
                    T(from, Look.inter(12.5f, W.Semibold), E_INK, maxLines = 1)
                    T(line, Look.inter(11f), E_GREY, maxLines = 1, truncate = TextOverflow.Ellipsis)
                }
                T("now", Look.inter(11f), E_GREY)
            }
            // Caller content is laid out below the header, inside the white card's padding.
            content()
        }
    }
}
