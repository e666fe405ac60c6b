package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.BigFigure
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Lays out a job's sentence, its sources, warnings for sources that failed, the figures card,
// and the rows card with the side panel either beside it (wide layouts) or below it.
@Composable
private fun JobBody(j: BoxJobs.Job, width: Float, source: String?, pick: (String) -> Unit) {
    val figures = figures(j)
    val side = sideRows(j, source)
    // The panel sits beside the rows only when it has rows and the width is at least 960*s;
    // otherwise it goes below.
    val beside = side.isNotEmpty() && width >= 960f * s
    // Rows card width check uses the space left after the panel: 320 for the panel plus 20 for the
    // gap is 340. At width 1000*s beside, 660*s is below 690*s, so rows go compact.
    val compact = (if (beside) width - 340f * s else width) < 690f * s
    PageSentence(sentence(j, source), modifier = Modifier.padding(top = sdp(10f)))
    Sources(j, source, pick, Modifier.padding(top = sdp(18f)))
    // Any health other than "ok" gets a warning line; only "sign-in" gets the reconnect wording.
    val hurt = j.sources.filter { it.health != "ok" }
    if (hurt.isNotEmpty()) {
        for (src in hurt) {
            Row(
                modifier = Modifier.padding(top = sdp(10f)), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(8f))
            ) {
                Box(modifier = Modifier.size(sdp(6f)).background(Look.warn, CircleShape))
                val gone = src.health == "sign-in"
                T(
                    if (gone) "${src.name} stopped accepting its key. Connect it again in Settings, Connected tools."
                    else "${src.name} did not answer last time.",
                    Look.inter(13f), Look.ink2
                )
            }
        }
    }
    if (figures.isNotEmpty()) {
        BCard(radius = 22f, modifier = Modifier.padding(top = sdp(18f))) {
            // Five or more figures use a narrower 150*s minimum so more fit per row.
            val minW = (if (figures.size >= 5) 150f else 180f) * s
            val cols = JW.columns(figures.size)
            EqualGrid(minW, 28f * s, 20f * s, cols, figures.map { f ->
                {
                    BigFigure(f.label, f.value, f.context, f.color)
                }
            })
        }
    }
    if (side.isEmpty()) {
        Box(modifier = Modifier.padding(top = sdp(22f))) {
            RowsCard(j, source, compact)
        }
    } else if (beside) {
        Row(
            modifier = Modifier.padding(top = sdp(22f)),
            verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(sdp(20f))
        ) {
            Box(modifier = Modifier.weight(1f)) {
                RowsCard(j, source, compact)
            }
            Box(modifier = Modifier.width(sdp(320f))) {
                // True only with no source picked and under 100 items; null items count as zero.
                SideCard(side, source == null && (j.items?.size ?: 0) < 100)
            }
        }
    } else {
        Column(
            modifier = Modifier.padding(top = sdp(22f)),
            verticalArrangement = Arrangement.spacedBy(sdp(20f))
        ) {
            RowsCard(j, source, compact)
            SideCard(side, source == null && (j.items?.size ?: 0) < 100)
        }
    }
}
