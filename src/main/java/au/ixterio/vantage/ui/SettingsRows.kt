package au.ixterio.vantage.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

// The reused page parts: the section header, the grouped row, the toggle
// switch, the page headline (with optional back crumb and trailing actions), and
// the small pills.

// ── Page headline — back crumb + title + trailing actions ───────────────────
//
// `actions` runs in a ROW scope, so a header can take its buttons, while a plain
// crumb-and-title header just omits it.

@Composable
internal fun SetHead(
    title: String,
    line: String? = null,
    back: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Column(Modifier.padding(bottom = sdp(22f))) {
        // The crumb appears only when both a label and a handler are given; a label without onBack
        // shows nothing.
        if (back != null && onBack != null) {
            Row(
                Modifier
                    .press(onBack)
                    .padding(bottom = sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SF("chevron.left", size = 13.5f * s, tint = Look.ink3)
                T(back, Look.inter(13.5f, W.Medium), Look.ink3)
            }
        }
        // Bottom alignment keeps the actions level with the last text line, the subtitle when
        // present, otherwise the title.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The weight gives the text column all width the actions leave, pushing the actions to
            // the end edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
                T(
                    title,
                    Look.inter(24f, W.Bold, -0.5f),
                    Look.ink,
                )
                if (line != null) T(line, Look.inter(13.5f), Look.ink3)
            }
            // With the default empty actions, this row contributes no content.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                content = actions,
            )
        }
    }
}
