package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.HoverName
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun Src(text: String, style: TextStyle = Look.inter(13.5f), color: Color = Look.ink3, kind: String = "stripe") {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(7f))) {
        // The hover label and the logo's brandName both come from nameOf(kind), so they always
        // match.
        HoverName(StripePage.nameOf(kind)) { ServiceLogo(kind, 16f, brandName = StripePage.nameOf(kind)) }
        // Limited to one line with an ellipsis, so long text cannot grow the row's height.
        T(text, style = style, color, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun Who(name: String?, icon: String? = null, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(12f))) {
        MAv(name, imageUrl = icon)
        // A null name shows "A customer" here, while MAv still receives the original null.
        T(name ?: "A customer",
            style = Look.inter(13.5f, if (bold) W.Semibold else W.Regular), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
