package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

@Composable private fun Chip(kind: String?, title: String, ok: Boolean, on: Boolean, tap: () -> Unit) {
    // Start padding is 6 when a logo leads the row and 12 otherwise; only the selected chip gets a
    // filled background.
    Row(Modifier
        .press(onClick = tap)
        .height(sdp(34f))
        .background(if (on) Look.rule else Color.Transparent, RoundedCornerShape(10.dp))
        .padding(start = if (kind != null) sdp(6f) else sdp(12f), end = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        if (kind != null) ConnectorLogo(kind, sdp(22f))
        T(title, Look.inter(13.5f, if (on) W.Semibold else W.Regular), if (on) Look.ink else Look.ink2, maxLines = 1)
        // Small warning dot when the source is not healthy
        if (!ok) Box(Modifier.size(sdp(6f)).background(Look.warn, CircleShape))
    }
}

/**
 * Takes the name of the first source whose kind matches; with no match the kind is shown with its
 * first letter uppercased, so "mail" becomes "Mail".
 */
private fun name(kind: String, j: BoxJobs.Job): String =
    j.sources.firstOrNull { it.kind == kind }?.name
        ?: kind.replaceFirstChar { it.uppercase() }

/**
 * The start inset is adjustable in sdp units, while the end inset stays at 20.
 */
@Composable private fun Hair(inset: Float = 62f) =
    Box(Modifier.padding(start = sdp(inset), end = sdp(20f)).fillMaxWidth().height(1.dp).background(Look.rule))

@Composable private fun RowsCard(j: BoxJobs.Job, source: String?, compact: Boolean) {
    val (heading, sub) = JW.heading(j.job)
    BCard(0f) { rowsCardContent(j, source, heading, sub, compact, this) }
}

/**
 * A null source lists every source's name; otherwise only sources of that kind are listed.
 */
@Composable private fun Nothing(j: BoxJobs.Job, source: String?) = T(
    "Nothing from ${JW.list(j.sources.filter { source == null || it.kind == source }.map { it.name })} yet.",
    Look.inter(13.5f), Look.ink3, Modifier.padding(horizontal = sdp(20f), vertical = sdp(8f)))
