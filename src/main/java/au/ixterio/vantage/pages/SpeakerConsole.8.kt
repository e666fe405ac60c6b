package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import kotlinx.coroutines.CoroutineScope

/** The up-next queue: a heading with a clear control, then one numbered, removable row per queued item. */
@Composable
private fun upNext(
    scope: CoroutineScope,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    st: SpeakerState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            heading("Up next", st.queue.size)
            Spacer(Modifier.weight(1f))
            T(
                "Clear", Look.inter(13f, W.Medium), Look.ink3,
                modifier = Modifier.press {
                    // Clear sends one "queue/clear" request for the whole queue, not one per row.
                    go(scope, state, draggingVolume, volume, problem, "queue/clear")
                },
            )
        }
        st.queue.forEachIndexed { index, item ->
            if (index > 0) BHairline()
            val parts = SpeakerState.split(item)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shown numbers are 1-based: index 0 is labelled "1". The fixed width keeps each
                // row's title starting at the same offset.
                T(
                    "${index + 1}", Look.inter(13f, W.Semibold, numeric = true), Look.ink3,
                    modifier = Modifier.width(18.dp),
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Items whose split gives no first part still get a title, "Audio".
                    T(parts.first ?: "Audio", ltr(Look.inter(15f, W.Medium)), Look.ink)
                    // The second line is drawn only when the split gives a second part.
                    parts.second?.let { T(it, Look.inter(12.5f), Look.ink3) }
                }
                Box(
                    modifier = Modifier.size(28.dp).press {
                        // The action gets the row's queue position rather than the item itself, so
                        // duplicate items in the queue can still be told apart.
                        upNextItemAction(
                            index, scope, state, draggingVolume, volume, problem,
                        )
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    SF("xmark", 11f, Look.ink3)
                }
            }
        }
    }
}
