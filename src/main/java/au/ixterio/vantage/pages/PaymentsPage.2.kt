package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Header of the waiting state: the "Money" / "Payments" titles followed by the given content.
@Composable
private fun WaitingTop(content: @Composable ColumnScope.() -> Unit) {
    // There is no bottom padding, so content can reach the bottom edge.
    Column(
        Modifier.fillMaxSize().padding(start = sdp(30f), top = sdp(26f), end = sdp(30f)),
        verticalArrangement = Arrangement.spacedBy(sdp(14f)),
    ) {
        // Tighter spacing than the outer 14 keeps the two titles as one block.
        Column(verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
            T("Money", Look.inter(12.5f, W.Medium), Look.ink3)
            T("Payments", Look.inter(30f, W.Black, tracking = -0.9f), Look.ink)
        }
        content()
    }
}

// ── Stage container ─────────────────────────────────────────────────────
// Hosts the list page as the base stage and the page for the current screen.
@Composable
private fun Stage(st: PS, p: StripePage.Page) {
    // The back lambda is remembered per st, so recompositions hand MStage the same instance; a new
    // one is made only when st changes.
    MStage(
        screen = st.screen,
        onBack = remember(st) { { st.back() } },
        toast = st.toast,
        stage = { ListPage(st, p) },
        sub = { sc -> PageFor(st, p, sc) },
    )
}
