package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Placeholder skeleton shown while the store is being read.
@Composable private fun Reading(labels: List<String>, card: Pair<String, String>) {
    Column(verticalArrangement = Arrangement.spacedBy(16f.sdp())) {
        Column(verticalArrangement = Arrangement.spacedBy(8f.sdp())) { PageSentence("Reading your store…") }
        // Each label gets an equal-weight column holding a tall bar and a short bar. An empty
        // labels list leaves this card's row empty.
        BCard(22f) { Row(horizontalArrangement = Arrangement.spacedBy(24f.sdp()), verticalAlignment = Alignment.Top) { labels.forEach { l -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9f.sdp())) { T(l, Look.inter(12.5f, W.Medium), Look.ink3); readingBar(110f, 34f); readingBar(80f, 10f) } } } }
        // Six placeholder rows, with a Rule only between rows, so five rules in all. Title bar
        // widths cycle through four values by i % 4, so rows 4 and 5 repeat 150 and 120.
        StoreCard(card.first, card.second) { repeat(6) { i -> if (i > 0) Rule(); Row(Modifier.padding(vertical = 9f.sdp()), horizontalArrangement = Arrangement.spacedBy(12f.sdp()), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(34f.sdp()).background(Look.rule, RoundedCornerShape(8.dp))); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6f.sdp())) { readingBar(listOf(150f, 120f, 170f, 135f)[i % 4], 11f); readingBar(90f, 9f) }; Box(Modifier.width(64f.sdp()), contentAlignment = Alignment.TopStart) { readingBar(64f, 11f) } } } }
    }
}
