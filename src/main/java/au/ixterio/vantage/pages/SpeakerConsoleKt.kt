/*
 * Renders a speaker's current-track panel from one SpeakerState snapshot: a status line, the title
 * and artist, a read-only progress bar when a duration is known, and three transport keys. The
 * panel only reads st, and the keys hand every shared state holder, plus a command string, on to
 * go.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlin.comparisons.maxOf

/** Current track panel: status line, title and artist, progress bar with times, and the transport keys. */
@Composable
internal fun nowPlaying(
    scope: CoroutineScope, state: MutableState<SpeakerState?>, dragging: MutableState<Boolean>,
    volume: MutableState<Double>, problem: MutableState<String?>,
    st: SpeakerState,
) {
    // Only the exact state "PLAYING" counts as playing, and this one flag picks the dot colour,
    // the status word and the pause or play glyph below.
    val playing = st.state == "PLAYING"
    // The split result is destructured into title and by; either part may be null, and both are
    // handled below.
    val (title, by) = SpeakerState.split(st.title)
    Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
        // status dot + label
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(if (playing) Look.live else Look.ink3, CircleShape))
            // A null device reads "Speaker", and any state other than PLAYING or PAUSED, null
            // included, reads "Ready".
            T((st.device ?: "Speaker") + " · " + (if (playing) "Playing" else if (st.state == "PAUSED") "Paused" else "Ready"),
                Look.inter(13f, W.Medium), Look.ink3)
        }
        // When title equals "", a 15 dp spacer holds the space instead of text; a null title shows
        // "Nothing playing".
        if (title != "") T(title ?: "Nothing playing", Look.inter(30f, W.Bold, (-0.6f)).ltr(), Look.ink)
        else Spacer(Modifier.height(15.dp))
        by?.let { T(it, Look.inter(15f), Look.ink2) }

        // progress bar (display only)
        val duration = st.duration ?: 0.0
        // A null or zero duration hides the bar and both times, so at / duration below never
        // divides by zero.
        if (duration > 0) {
            // A missing position counts as the start of the track.
            val at = st.at ?: 0.0
            Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BoxWithConstraints(Modifier.fillMaxWidth().height(4.dp)) {
                    Box(Modifier.fillMaxSize().background(Look.sunk, CircleShape))
                    // The fill is the track width times at / duration, capped at 1, with a 4 dp
                    // floor. For example, 30 s of 120 s on a 200 dp track gives 50 dp, and 0 s
                    // gives 4 dp.
                    Box(Modifier.fillMaxHeight()
                        .width(maxOf(4.dp, maxWidth * minOf(at / duration, 1.0).toFloat()))
                        .background(Look.ink, CircleShape))
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    T(SpeakerState.clock(at), Look.inter(11.5f, W.Medium, mono = true), Look.ink3)
                    Spacer(Modifier.weight(1f))
                    // The remaining time is clamped at zero, so at 130 s of a 120 s track it shows
                    // "-" plus clock(0) rather than a negative value.
                    T("-" + SpeakerState.clock(maxOf(0.0, duration - at)),
                        Look.inter(11.5f, W.Medium, mono = true), Look.ink3)
                }
            }
        }
        // transport
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(sdp(22f)), verticalAlignment = Alignment.CenterVertically) {
            // This key always sends "stop".
            round("stop.fill", 16f) { go(scope, state, dragging, volume, problem, "stop") }
            // The centre key always sends "toggle"; only its glyph follows the playing state.
            Box(Modifier.size(sdp(60f)).press { go(scope, state, dragging, volume, problem, "toggle") }
                .background(Look.accent, CircleShape), contentAlignment = Alignment.Center) {
                SF(if (playing) "pause.fill" else "play.fill", 22f * s, Look.onAccent)
            }
            // This key sends "queue/next".
            round("forward.end.fill", 17f) { go(scope, state, dragging, volume, problem, "queue/next") }
        }
    }
}
