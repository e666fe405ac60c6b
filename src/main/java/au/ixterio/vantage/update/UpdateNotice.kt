/*
 * Shows an update prompt only while Updates.state is Ready and Updates.later is false, and emits
 * nothing otherwise. The prompt shows the ready version and the first line of the release notes.
 * Tapping Later sets Updates.later, so any later composition returns early. The primary button
 * calls Updates.restart().
 */
package au.ixterio.vantage.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.sdp

/** Prompt shown once an update is ready, unless the user chose "Later". */
@Composable
fun UpdateNotice(modifier: Modifier = Modifier) {
    // The safe cast gives null for any state other than Ready, and the elvis return then leaves
    // nothing on screen; otherwise ready provides the version and notes.
    val ready = Updates.state as? Updates.State.Ready ?: return
    if (Updates.later) return
    Column(
        modifier
            .width(sdp(380f))
            .bSurface(16f)
            .padding(sdp(16f)),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            SF("arrow.down.app", 15f, Look.ink2)
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                T("Vantage ${ready.version} is ready", Look.inter(15f, W.Bold), Look.ink)
                // Only the first non-blank line of the release notes is shown.
                ready.notes.lineSequence().firstOrNull { it.isNotBlank() }?.let {
                    T(it, Look.inter(12.5f), Look.ink3)
                }
            }
        }
        // End alignment pushes both buttons to the right edge with 8dp gaps, which leaves the
        // restart action last.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            BQuiet("Later") { Updates.later = true }
            BPrimary("Restart to update", "arrow.clockwise") { Updates.restart() }
        }
    }
}
