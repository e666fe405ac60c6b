package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.sdp

/** A label/value row; [tint] overrides the value's colour when given. */
@Composable
private fun Fact(label: String, value: String, tint: Color? = null) {
    Row(
        Modifier.padding(horizontal = sdp(16f), vertical = sdp(10f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed label width keeps values lined up in one column across stacked rows.
        T(label, Look.inter(13.5f), Look.ink3, Modifier.width(sdp(110f)))
        T(value, lined(14f, W.Semibold), tint ?: Look.ink, Modifier.weight(1f))
    }
}

/** Compact picker of the user's money tools, one button per tool. */
@Composable
private fun ToolPicker(tools: List<MoneyAccounts.Tool>, picked: String, modifier: Modifier, pick: (String) -> Unit) {
    // FlowRow wraps the buttons onto further lines when they don't fit in one.
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        for (t in tools) {
            // Selection matches on kind, not name, so every tool sharing the picked kind is
            // highlighted.
            val on = t.kind == picked
            val (hmod, hover) = rememberHover()
            // A picked button keeps the accent colour even while hovered; hover shows only on
            // unpicked ones.
            val bg = when { on -> Look.accent; hover -> Look.rule2; else -> Look.paper }
            // The click lambda is remembered per pick and tool, so the same instance is reused
            // until either changes.
            Row(
                Modifier.height(sdp(38f)).background(bg, RoundedCornerShape(sdp(11f))).press(interaction = hmod, onClick = remember(pick, t) { { pick(t.kind) } }).padding(horizontal = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ConnectorLogo(t.kind, sdp(20f))
                // Names stay on one line; long ones are not wrapped.
                T(MoneySend.short(t.kind, t.name), Look.inter(14f, W.Semibold), if (on) Look.onAccent else Look.ink2, maxLines = 1, softWrap = false)
            }
        }
    }
}
