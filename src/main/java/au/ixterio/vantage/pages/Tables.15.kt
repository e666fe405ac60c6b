package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable private fun ProblemLine(l: String) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // The dot size goes through sdp while the row spacing stays plain 7.dp; dot and text share
        // Look.bad.
        Box(Modifier.size(sdp(7f)).background(Look.bad, CircleShape)); T(l, Look.inter(13f, W.Medium), Look.bad)
    }

/**
 * Business name always comes first as the eyebrow, then the caller's content; gap goes through sdp
 * and also separates the eyebrow from the first content item.
 */
@Composable private fun TPage(b: Business, gap: Float = 18f, content: @Composable ColumnScope.() -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(sdp(gap)), horizontalAlignment = Alignment.Start) { Eyebrow(b.name); content() }
