package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * A create page's look — the template shared by every "new" form. The header is the eyebrow,
 * the title and a line under it; the body holds the form (capped in width) and a side panel;
 * the foot shows the summary beside the actions.
 */
@Composable
private fun CreatePage(
    st: PS,
    p: StripePage.Page,
    eyebrow: String,
    title: String,
    line: String,
    summary: String,
    missing: Boolean,
    actions: @Composable RowScope.() -> Unit,
    form: @Composable ColumnScope.() -> Unit,
    side: @Composable ColumnScope.() -> Unit,
) = MPage(
    barLead = backWord(st, p), onExit = remember(st) { { st.back() } },
    title = eyebrow,
    head = {
        Column {
            // The title is held to one line, and the same title is also passed to the bar through
            // MBarName.
            T(title, Look.inter(30f, W.Black, -0.9f), Look.ink, maxLines = 1)
            // The line under the title has no maxLines, so unlike the title it wraps to as many
            // lines as it needs.
            T(
                line, Look.inter(14f), Look.ink3,
                modifier = Modifier.padding(top = sdp(6f)),
            )
        }
    },
    barTitle = { MBarName(title) },
    foot = {
        T(
            summary,
            Look.mono(12f, W.Bold),
            if (missing) Look.impOnBgFaint else Look.impOnBgMuted,
            maxLines = 1,
        )
        actions()
    },
    form = {
        Column(Modifier.widthIn(max = sdp(640f)).fillMaxWidth()) {
            // widthIn comes before fillMaxWidth, so the form fills the available width but never
            // grows past 640 scaled units on wide screens. In the other order the fill would be
            // applied first and the cap would no longer limit it.
            form()
        }
    },
    right = {
        Spacer(Modifier.height(sdp(16f)))
        side()
    },
)
