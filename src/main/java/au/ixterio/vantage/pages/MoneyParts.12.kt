package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// One source row: connector logo, name, status dot (good when ok, warn otherwise) and a one-line description.
@Composable
fun MSrcLine(kind: String, name: String, words: String, ok: Boolean = true, modifier: Modifier = Modifier) = Row(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) { ConnectorLogo(kind, sdp(18f)); T(name, Look.inter(12.5f, W.Semibold), Look.ink2, maxLines = 1); Box(Modifier.size(sdp(6f)).background(if (ok) Look.good else Look.warn, CircleShape)); T(words, Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis) }
