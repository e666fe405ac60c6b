package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.CountUp
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// A labelled money figure with an optional context line below it.
@Composable
fun MFig(label: String, value: String, context: String?, contextColor: Color? = null) =
    Column(Modifier.widthIn(min = sdp(140f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3, maxLines = 1)
        // tnum asks for tabular digits of equal width.
        CountUp(value, Look.inter(24f, W.Black, ls = -0.6f, tnum = true), Look.ink,
            Modifier.padding(top = sdp(2f)))
        // A null context omits the whole row and its padding, so the column ends at the figure.
        if (context != null) {
            // Without contextColor this line uses the label's ink3.
            T(context, Look.inter(12.5f), contextColor ?: Look.ink3,
                Modifier.padding(top = sdp(3f)), maxLines = 1)
        }
    }
