package au.ixterio.vantage.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

// ─────────────────────────────────────────────────────────────────────────────
// Page
// ─────────────────────────────────────────────────────────────────────────────

/*  Theme-follows (black on white in dark mode, white on black in light mode),
 *    fixed pill radius, fixed 40pt height, 12pt horizontal padding. The
 *    Apple mark is tinted with the label colour. */
@Composable
private fun AppleButton(modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    val dark = AppSettings.dark
    val ink = if (dark) Color.Black else Color.White
    // Background comes before press and padding so the fill and the press area cover the full
    // pill, while the padding insets only the content; moving padding earlier would shrink both.
    Row(horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(sdp(40f))
            .background(if (dark) Color.White else Color.Black, RoundedCornerShape(50))
            .press(enabled, onClick = onClick)
            .padding(horizontal = sdp(12f))) {
        // The mark is decorative because the label beside it already describes the button, so it
        // gets no content description.
        Image(painter = painterResource("img/apple-mark.svg"), contentDescription = null,
            modifier = Modifier.size(sdp(18f)), colorFilter = ColorFilter.tint(ink))
        Spacer(Modifier.width(sdp(8f)))
        T("Continue with Apple", style = Look.inter(14f, W.Medium), color = ink)
    }
}

/*  Pill shape, 40pt height, light grey surface (not theme-swapped),
 *    12pt horizontal padding; mark + "Continue with Google" centred as a block. */
@Composable
private fun GoogleButton(modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    // Fifty is a percentage, so the ends stay fully rounded at any width; at the 40pt height that
    // is a 20pt radius.
    val pill = RoundedCornerShape(50)
    Row(horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(sdp(40f))
            .background(Color(0xFFF2F2F2), pill)
            .press(enabled, onClick = onClick)
            .padding(horizontal = sdp(12f))) {
        // No colour filter here, so the mark keeps its own colours on the fixed grey surface.
        Image(painter = painterResource("img/google-g.svg"), contentDescription = null,
            modifier = Modifier.size(sdp(20f)))
        Spacer(Modifier.width(sdp(10f)))
        T("Continue with Google", style = Look.inter(14f, W.Medium),
            color = Color(0xFF1F1F1F))
    }
}

/*  Small text link (e.g. Sign up / Forgot password / Back); pressing it runs act. */
@Composable
private fun link(t: String, act: () -> Unit) {
    T(t,
        style = Look.inter(13f, W.Semibold),
        color = Look.ink2,
        modifier = Modifier.press(onClick = act))
}
