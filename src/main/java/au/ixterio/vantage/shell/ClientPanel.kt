package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.CloudShelf
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.SF
import kotlin.text.take

// ── Businesses page ─────────────────────────────────────────────────────────
// The connected businesses to pick between.

@Composable
private fun BusinessesPage(current: String, choose: (Business) -> Unit, add: () -> Unit, close: () -> Unit) {
    // The list is read once when the page first composes and kept across recompositions, so later
    // changes to CloudShelf.saved may not show until the page is opened again.
    val connected = remember { CloudShelf.saved }
    Box(Modifier.fillMaxSize().background(Look.paper), contentAlignment = Alignment.TopCenter) {
        // widthIn caps the column at 620dp while fillMaxWidth lets it fill narrower screens. The
        // Box centres it on wide ones.
        Column(
            Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(start = 28.dp, end = 28.dp, top = 80.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title takes the spare width, which pushes Done to the right edge.
                T(
                    "Your businesses", Look.inter(28f, W.Black, -0.7f), Look.ink,
                    modifier = Modifier.weight(1f),
                )
                PillButton("Done", action = { close() })
            }
            Spacer(Modifier.height(18.dp))
            BHairline()
            for (s in connected) {
                val isCurrent = s.business.id == current
                // Tapping the business that is already current only closes the page, so choose is
                // never called for the active one.
                Row(
                    Modifier.fillMaxWidth().press(action = { if (isCurrent) close() else choose(s.business) })
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RailMark(s.business)
                    Column(Modifier.weight(1f)) {
                        T(s.business.name, Look.inter(15f, W.Semibold), Look.ink)
                        // Only the first ten characters are shown. Values shorter than ten show no
                        // "Connected" line at all, rather than a partial one.
                        if (s.connectedAt.length >= 10)
                            T("Connected " + s.connectedAt.take(10), Look.inter(12.5f), Look.ink3)
                    }
                    if (isCurrent) DotWord("Open", Look.good) else SF("arrow.right", 12f, Look.ink3)
                }
                BHairline()
            }
            Row(
                Modifier.fillMaxWidth().press(action = { add() }).padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SF("plus", 14f, Look.ink2)
                T("Add a business", Look.inter(15f, W.Semibold), Look.ink2)
            }
        }
    }
}
