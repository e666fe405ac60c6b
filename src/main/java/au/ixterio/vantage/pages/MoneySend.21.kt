package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// ─────────────────────────────────────────────────────────────────────
//  0.  UTILITIES
// ─────────────────────────────────────────────────────────────────────

private fun cents(v: String): String {
    val d = v.filter { it.isDigit() || it == '.' }
    val i = d.indexOf('.')
    // Keeps the first dot, up to 9 whole digits and 2 decimals, so "12,345.678.9" becomes
    // "12345.67"; a trailing dot survives mid-typing.
    return if (i < 0) d.take(9) else d.substring(0, i).take(9) + "." + d.substring(i + 1).filter { it.isDigit() }.take(2)
}

@Composable private fun Head(t: String) = T(t, Look.inter(13f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(20f), bottom = sdp(6f), start = sdp(4f)))
