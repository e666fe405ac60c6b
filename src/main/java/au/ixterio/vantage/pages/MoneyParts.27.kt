package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/** Status row: warning, plain info or success, each with its own icon and tint. */
@Composable
fun MState(text: String, plain: Boolean = false, warn: Boolean = false) {
    // When both flags are set, warn wins over plain, and neither flag means success. The
    // background and icon below follow the same order.
    val c = if (warn) Look.warn else if (plain) Look.ink3 else Look.good
    Row(
        Modifier.fillMaxWidth().padding(top = sdp(6f))
            .background(
                if (warn) Look.warn.copy(0.10f) else if (plain) MS.field else Look.good.copy(0.10f),
                RoundedCornerShape(sdp(12f)),
            )
            .padding(horizontal = sdp(14f), vertical = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
        verticalAlignment = Alignment.Top,
    ) {
        // The small top padding lowers the icon from the row's top edge toward the first text
        // line, since the row aligns items to the top.
        SF(
            if (warn) "exclamationmark.triangle" else if (plain) "info.circle" else "checkmark",
            11f * s,
            c,
            Modifier.padding(top = sdp(2f)),
        )
        // Weight 1 makes the text take the width left after the icon, so long messages wrap
        // instead of pushing it aside.
        T(text, Look.inter(13.5f), Look.ink2, Modifier.weight(1f))
    }
}

/** A rounded section around [content], tinted when [bad], with an optional [problem] line below. */
@Composable
fun MPanel(bad: Boolean = false, problem: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = sdp(18f))
            .background(if (bad) Look.bad.copy(0.09f) else MS.field, RoundedCornerShape(sdp(14f)))
            .padding(horizontal = sdp(20f), vertical = sdp(18f)),
    ) {
        content()
        // A null problem adds no line. Any non-null text, shown in the bad colour, comes after the
        // content.
        if (problem != null) {
            T(problem, Look.inter(12.5f, W.Semibold), Look.bad, Modifier.padding(top = sdp(10f)))
        }
    }
}
