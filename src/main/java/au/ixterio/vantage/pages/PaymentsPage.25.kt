package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

private val R_GREY = Color(0xFF3A3A3A)

// A row that shows a grey label beside a semibold value.
@Composable
private fun RLine(k: String, v: String) {
    Row {
        // The fixed label width lines up the values of stacked rows in one column, whatever each
        // label's length.
        T(k, Look.inter(13f), R_GREY, Modifier.width(sdp(119f)))
        T(v, Look.inter(13f, W.Semibold), Color.Black)
    }
}
