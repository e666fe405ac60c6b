package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

// Filter chip for a payment source; selecting it filters the list to that source.
@Composable
private fun SrcChip(st: PS, k: String?, title: String, n: Int) {
    // A null key marks the all-sources chip, which is selected whenever st.only is null.
    val on = st.only == k
    val (src, hover) = rememberHover()
    // The click lambda is remembered per st and k, so press receives the same instance across
    // recompositions and only gets a new one when either changes.
    Row(
        modifier = Modifier
            .height(sdp(28f))
            .then(
                if (on) Modifier.softShadow(
                    0.08f,
                    3f,
                    1f,
                    sdp(14f)
                ) else Modifier
            )
            .background(if (on) Look.sheet else Color.Transparent, CircleShape)
            .press(src = src, onClick = remember(st, k) { { st.filterTo(k) } })
            .padding(horizontal = sdp(10f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
    ) {
        // The all-sources chip has no logo.
        if (k != null) ServiceLogo(k, 16f, !on, StripePage.nameOf(k))
        T(title, Look.inter(12.5f, W.Semibold), if (on || hover) Look.ink else Look.ink3, maxLines = 1)
        T(
            n.toString(),
            Look.inter(12f, W.Semibold, mono = true),
            Look.ink3,
            maxLines = 1
        )
    }
}

/**
 * The color argument always replaces any color set in style.
 */
@Composable
private fun AT(text: AnnotatedString, style: TextStyle, color: Color, modifier: Modifier = Modifier) =
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color)
    )

/**
 * W700 is bold weight, for emphasised runs inside an AnnotatedString.
 */
private fun strong(color: Color) = SpanStyle(color = color, fontWeight = FontWeight.W700)
