package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/** A search field. */
@Composable
fun MSearch(placeholder: String, text: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Background comes before padding, so the rounded fill also covers the horizontal padding.
    Row(
        modifier
            .height(sdp(36f))
            .background(MS.field, RoundedCornerShape(sdp(10f)))
            .padding(horizontal = sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
    ) {
        SF("magnifyingglass", 10.5f * s, Look.ink3)
        // The weight gives the field whatever row width is left after the icon and spacing.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn only while the text is empty, and the Box stacks it under
            // the field at the start edge, so it vanishes as soon as one character is typed.
            if (text.isEmpty()) T(placeholder, Look.inter(13f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicTextField(
                value = text, onValueChange = onChange,
                textStyle = Look.inter(13f).copy(color = Look.ink),
                singleLine = true,
                cursorBrush = SolidColor(Look.ink),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
