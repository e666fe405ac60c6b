package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.JsonObject

@Composable
private fun SectionBlock(
    title: String,
    icon: String,
    sub: String?,
    count: Int,
    columns: Int,
    id: String,
    lead: (@Composable () -> Unit)? = null,
    tiles: List<@Composable () -> Unit>,
) {
    val store = QuoteStore
    // Collapse state is keyed by id, so sections sharing an id collapse together.
    val collapsed = store.collapsed.contains(id)
    Column(verticalArrangement = Arrangement.spacedBy(sdp(10f)), modifier = Modifier.fillMaxWidth()) {
        // Tapping the header toggles the section's collapsed state
        Row(
            Modifier.fillMaxWidth().height(sdp(28f)).press { if (collapsed) store.collapsed.remove(id) else store.collapsed.add(id) },
            horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(sdp(18f))) {
                SF(icon, 14f * s, color = Look.ink2)
            }
            T(title, Look.inter(18f, W.Bold, tracking = -0.3f), color = Look.ink, maxLines = 1, softWrap = false)
            // The badge appears only for a positive count.
            if (count > 0) {
                Box(
                    Modifier.defaultMinSize(sdp(20f), sdp(20f)).background(Look.sunk, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    T("$count", Look.inter(12f, W.Semibold), color = Look.ink2)
                }
            }
            Box(Modifier.weight(1f)) { sub?.let { T(it, Look.inter(13.5f), color = Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
            Box(Modifier.rotate(if (collapsed) -90f else 0f)) { SF("chevron.down", 11f * s, color = Look.ink3) }
        }
        if (!collapsed) {
            lead?.invoke()
            // chunked throws if columns is zero or negative, so callers must pass at least 1; an
            // empty tiles list draws no rows.
            for (row in tiles.chunked(columns)) {
                // Intrinsic min height plus fillMaxHeight on each tile stretches every tile in a
                // row to the tallest one.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(sdp(9f))) {
                    for (t in row) Box(Modifier.weight(1f).fillMaxHeight()) { t() }
                    // Pad a short last row so tiles keep the same width
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * A getter rather than a stored value, so every call reads the current margin setting.
 */
private val hidden get() = !AppSettings.showMargins

private fun serviceMeta(s: JsonObject): String {
    if (hidden) {
        val h = dbl(s, "hours") ?: 0.0
        // Hours are truncated, not rounded: 2.7 shows "2 h"; missing or zero hours give an empty
        // string.
        return if (h > 0) "${h.toInt()} h" else ""
    }
    // A missing cost or profit counts as 0, so a cost-free service shows only the capitalised
    // profit fact.
    val cost = dbl(s, "costEx") ?: 0.0
    val profit = dbl(s, "profitEx") ?: 0.0
    val hrs = dbl(s, "hours") ?: 0.0
    val parts = if (cost > 0) listOf("Costs ${money(cost)}", "makes ${money(profit)}") else listOf("Makes ${money(profit)}")
    return facts(parts + if (hrs > 0) listOf("${hrs.toInt()} h") else emptyList())
}
