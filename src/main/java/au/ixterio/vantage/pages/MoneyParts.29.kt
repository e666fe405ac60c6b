package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T

/**
 * Long labels stop at one line and end in an ellipsis, so a row never grows past a single line of
 * text.
 */
@Composable fun MBold(t: String, modifier: Modifier = Modifier) =
    T(t, Look.inter(13.5f, W.Semibold), Look.ink, modifier, maxLines = 1, ov = TextOverflow.Ellipsis)
// An amount that is switched off is struck through and drawn in the faint ink.
@Composable fun MAmt(t: String, off: Boolean = false) =
    T(t, Look.inter(13.5f, W.Semibold, digits = true).let { if (off) it.copy(textDecoration = TextDecoration.LineThrough) else it }, if (off) Look.ink3 else Look.ink, maxLines = 1, softWrap = false)

/**
 * Unlike MAmt, this style leaves out digits = true; weight falls back to Regular when not given.
 */
fun mStyle(size: Float, w: W = W.Regular): TextStyle = Look.inter(size, w)
