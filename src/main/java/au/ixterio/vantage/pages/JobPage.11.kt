package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// The Job page — a popup that bubbles up to 93 % of the screen area, hover-style, on
// top of a dimmed workspace. It is two things:
//
// · The EMPTY state — shown when Vantage has no Job open yet. Here you CONNECT one of
//   the Job-Box connectors (Gmail, Drive, …): this is how the Box comes to life.
//   Whichever you connect first reads as the lead connector.
// · The LIVE state — once a Job is open, the manifested pixels appear here in the
//   Looking Glass: the colourised corpus you are searching, tinted by element type with
//   a match counter.

// One pixel in the lens: which element type it belongs to, how strongly it fires in the
// Looking Glass (0 = the page, 1 = the thing searched for), and whether anybody flagged it.
data class JobPixel(val kind: String, val intensity: Float, val flagged: Boolean = false)

// What the lens shows — [pixels] is the colourised corpus per element type. The kind
// palette is the legend. [layout] sets the rect each crop is painted back into.
// [backdrop] is a "darken" backdrop and [receding] whether non-matches fall off.
data class JobLens(
    val pixels: List<JobPixel>,
    val palette: List<Pair<String, Color>>,
    val layout: Layout,
    val matchCount: Int,
    val backdrop: Int = 0,
    val receding: Boolean = false
)

@Composable
fun JobPage(
    connected: List<String>,
    lens: JobLens?,
    onConnect: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Page(
        title = if (lens != null) "Job · in the Looking Glass" else "Connect a Job",
        onClose = onClose,
        modifier = modifier
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = VSP(12)) {
            // A null lens means no Job is open, and the page title above switches on the same
            // check.
            if (lens == null) Empty(connected, onConnect)
            else LiveState(lens)
        }
    }
}

// ── The empty state: connect the Job ───────────────────────────────────────
@Composable
private fun ColumnScope.Empty(connected: List<String>, onConnect: (String) -> Unit) {
    // The first connected kind is the lead, and "gmail" stands in when nothing is connected yet.
    // Only the lead's Connect button gets the emphasised style; if the lead is not in the order
    // list, no button is emphasised.
    val lead = connected.firstOrNull() ?: "gmail"
    T(
        "Vantage reads your virtual private cloud only through a pre-loaded Job. Connect the " +
            "surfaces you want it tuned to — Gmail, Drive, agent streams your agents join — and " +
            "the Job opens in the Looking Glass. Bubble out the other views, search the pixels.",
        Look.inter(13.5f, line = 1.65f), Look.ink2, Modifier.fillMaxWidth()
    )
    WSP(2)
    Column(Modifier.fillMaxWidth().background(Look.fill, RoundedCornerShape(sdp(16f)))) {
        ConnectorRows(JobC.importOrder, lead, onConnect, connected)
    }
    WSP(6)
    CalloutBar("Pick the connector you’re working now. The pixels decide what you can see.")
}

// The rows of connector choices in the empty state.
@Composable
private fun ColumnScope.ConnectorRows(
    order: List<String>,
    lead: String,
    connect: (String) -> Unit,
    picked: List<String>
) {
    // Rows follow the given order, so a connected kind missing from that order never shows. The
    // hairline goes between rows only, never above the first.
    order.forEachIndexed { index, kind ->
        if (index > 0) Hair(72f)
        // A kind with no guide still gets a row: its raw kind string is the title and the
        // description is empty.
        val g = BoxConnectors.guides[kind]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = sdp(20f), vertical = sdp(14f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ConnectorLogo(kind, sdp(38f))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f)), horizontalAlignment = Alignment.Start
            ) {
                T(g?.name ?: kind, Look.inter(15f, W.Semibold), Look.ink)
                T(g?.gives ?: "", Look.inter(13f), Look.ink3)
                // The marker shows for every connected kind, not just the lead.
                if (picked.contains(kind)) Box(Modifier.padding(top = sdp(3f)), contentAlignment = Alignment.TopStart) { DotWord("Picked at setup", Look.accent2) }
            }
            // Remembering the click lambda on (connect, kind) keeps it the same object across
            // recompositions, so the button only sees a new handler when either of those changes.
            PillButton("Connect", "link", kind == lead, onClick = remember(connect, kind) { { connect(kind) } })
        }
    }
}

// A tinted bar holding one line of guidance text.
@Composable
private fun CalloutBar(text: String) {
    Row(
        Modifier.fillMaxWidth().statusGradient(Look.blue, Look.violet, sdp(10f)).padding(horizontal = sdp(12f), vertical = sdp(7f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets long guidance wrap inside the bar instead of pushing past it.
        T(text, Look.inter(12.5f, line = 1.45f), Look.ink2, Modifier.weight(1f))
    }
}
