package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate

// Quick-pick day chips (disabled before `min`) and an "Another day" chip that toggles the custom picker.
@Composable
private fun DayPick(day: LocalDate, today: LocalDate, min: LocalDate, quick: List<Pair<String, Long>>, pick: (LocalDate) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val picked = open
    Column(verticalArrangement = Arrangement.spacedBy(sdp(9f))) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            for ((label, n) in quick) {
                // Each chip's date is today plus its offset, e.g. offset 2 from the 10th gives the
                // 12th. It is enabled when that date is not before `min`, so a date equal to `min`
                // stays pickable.
                val d = today.plusDays(n); val on = day == d; val ok = !d.isBefore(min)
                // Each quick chip keeps its own hover state, so hovering one does not light up the
                // others.
                val (qSrc, qHover) = rememberHover()
                // Picking a quick day also closes the custom picker.
                Box(
                    Modifier.height(sdp(34f)).alpha(if (ok) 1f else 0.45f).background(if (on) Look.accent else if (qHover && ok) Look.rule2 else Look.plate, RoundedCornerShape(sdp(11f)))
                        .press(ok, qSrc) { pick(d); open = false }.padding(horizontal = sdp(12f)),
                    contentAlignment = Alignment.Center
                ) { T(label, Look.inter(13.5f, W.Semibold), if (on) Look.onAccent else Look.ink2, maxLines = 1, softWrap = false) }
            }
            // Unlike the quick chips, this chip is never disabled by `min`.
            val (src, hover) = rememberHover()
            Row(
                Modifier.height(sdp(34f)).background(if (picked) Look.accent else if (hover) Look.rule2 else Look.plate, RoundedCornerShape(sdp(11f)))
                    .press(source = src) { open = !open }.padding(horizontal = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.CenterVertically
            ) {
                SF("calendar", 12.5f * s, if (picked) Look.onAccent else Look.ink2)
                // The highlight and the date label follow `open`, not `day`. While open, a quick
                // chip matching `day` is highlighted too.
                T(if (picked) MoneySend.day(day) else "Another day", Look.inter(13.5f, W.Semibold), if (picked) Look.onAccent else Look.ink2, maxLines = 1, softWrap = false)
            }
        }
    }
}
