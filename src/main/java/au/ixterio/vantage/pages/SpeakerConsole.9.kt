package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun playLink(
    link: MutableState<String>,
    scope: CoroutineScope,
    state: MutableState<SpeakerState>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String>,
) {
    // Read during composition, so the Enter handler and both buttons see the blank check as of the
    // last recomposition. Blank counts as empty, so whitespace alone plays nothing.
    val empty = link.value.isBlank()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        heading("Play a link")
        Row(
            Modifier.fillMaxWidth().height(sdp(42f)).background(Look.sunk, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            SF("link", 13f, color = Look.ink3)
            Box(Modifier.weight(1f)) {
                // The placeholder sits under the field in the same Box and shows only for truly
                // empty text. A lone space hides it even though the actions stay dimmed.
                if (link.value.isEmpty())
                    T("Paste a YouTube or audio link", Look.inter(14.5f), Look.ink3)
                BasicTextField(
                    value = link.value,
                    onValueChange = { link.value = it },
                    textStyle = Look.inter(14.5f, color = Look.ink),
                    singleLine = true,
                    cursorBrush = SolidColor(Look.accent2),
                    // Enter in the field plays the link
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
                            // Returning true consumes Enter so the field never receives it. Only
                            // KeyDown triggers playback, so the matching KeyUp does not play a
                            // second time.
                            playLinkCast(empty, link, scope, state, draggingVolume, volume, problem); true
                        } else false
                    },
                )
            }
        }
        // Alpha only dims the buttons; they stay clickable, and the empty checks in their handlers
        // block the action.
        Row(Modifier.alpha(if (empty) 0.45f else 1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BPrimary("Play now", "play.fill", onClick = {
                playLinkCast(empty, link, scope, state, draggingVolume, volume, problem)
            })
            BQuiet("Save to sounds", "arrow.down.to.line", onClick = {
                if (!empty) {
                    // Take the text before clearing the field, otherwise the command would carry
                    // an empty string.
                    val u = link.value
                    link.value = ""
                    scope.go(state, draggingVolume, volume, problem, "library/fetch", command(u))
                }
            })
        }
    }
}

/** Sends the pasted link off to be played and empties the field. */
private fun playLinkCast(
    empty: Boolean,
    link: MutableState<String>,
    scope: CoroutineScope,
    state: MutableState<SpeakerState>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String>,
) {
    // Blank input does nothing and leaves the field as it is.
    if (empty) return
    val u = link.value
    link.value = ""
    scope.go(state, draggingVolume, volume, problem, "playlink", command(u))
}
