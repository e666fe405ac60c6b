package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// The "reading your store" placeholder: a title, a row of labelled bars, and a
// closing hairline.

@Composable
private fun HomeReading() {
    T(
        "Reading your store…",
        style = Look.inter(36f, W.Bold, letterSpacing = (-0.9f)),
        color = Look.ink3,
        modifier = Modifier.padding(top = sdp(30f))
    )

    // SpaceBetween pins the first and last columns to the row's edges and splits the leftover
    // width evenly between the four. The end padding keeps the last column away from the right
    // edge.
    Row(
        modifier = Modifier
            .padding(top = sdp(40f), end = sdp(40f))
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The labels are fixed, so every render shows the same four columns.
        listOf("Today", "Last 7 days", "To send", "Running low").forEach { l ->
            Column(
                verticalArrangement = Arrangement.spacedBy(sdp(8f)),
                horizontalAlignment = Alignment.Start
            ) {
                T(
                    l,
                    Look.inter(13f, W.Medium),
                    Look.ink3
                )
                // Each column stacks its label and two bars, the wider bar first.
                homeReadingBar(w = 120f, h = 40f)
                homeReadingBar(w = 90f, h = 11f)
            }
        }
    }

    BHairline(modifier = Modifier.padding(top = sdp(34f)))
}
