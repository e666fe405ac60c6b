package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Marks the device as switching, clears any problem and chime, then clears switching again, so it
 * always returns with switching null and every tile re-enabled.
 */
private fun speakersDeviceAction(
    d: SpeakerState.Device, switching: MutableState<String?>,
    state: MutableState<SpeakerState?>, draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double?>, problem: MutableState<String?>, chimed: MutableState<String?>,
) {
    val target = d.name
    switching.value = target
    problem.value = null
    chimed.value = null
    switching.value = null
}

@Composable
private fun speakers(
    scope: CoroutineScope,
    switching: MutableState<String?>,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double?>,
    problem: MutableState<String?>,
    chimed: MutableState<String?>,
    st: SpeakerState,
) {
    // The selected tile uses the accent fill.
    return Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(sdp(10f)),
        horizontalAlignment = Alignment.Start,
    ) {
        T("Play on", Look.inter(13f, W.Medium), Look.ink3)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(sdp(8f)),
            verticalAlignment = Alignment.Top,
        ) {
            st.devices.forEach { d ->
                val on = d.selected == true
                // The selected tile sits on the accent fill, so icon and text switch to the
                // on-accent tint. A null selected counts as not selected.
                val tintSelected = if (on) Look.onAccent else Look.ink
                // The tile is a play action, enabled only while nothing is switching
                // and the music isn't already on it.
                Column(
                    Modifier.weight(1f).height(sdp(84f)).press(
                        switching.value == null && !on,
                        onClick = remember(scope, d) {
                            {
                                // The remembered click lambda is keyed on scope and device, so
                                // recomposition reuses it until either changes. The action runs in
                                // the caller's scope, not inline in the click.
                                scope.launch {
                                    speakersDeviceAction(d, switching, state, draggingVolume, volume, problem, chimed)
                                }
                            }
                        },
                    ).background(
                        if (on) Look.accent else Look.sunk, RoundedCornerShape(12.dp),
                    ),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(sdp(6f), Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The speaker, and — when it chimed — a wave a touch higher
                    // and to the right of it.
                    Box(
                        Modifier.height(sdp(24f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Any kind other than display or group, including null, falls back to the
                        // single-speaker symbol.
                        SF(
                            when (d.kind) {
                                "display" -> "tv"
                                "group" -> "hifispeaker.2"
                                else -> "hifispeaker"
                            },
                            18f * s, tintSelected,
                        )
                        // Chime and switching state are matched by device name, so two devices
                        // sharing a name would both show them.
                        if (chimed.value == d.name) {
                            // The offsets scale with s. At s = 1 the wave sits 17dp right of and
                            // 9dp above the speaker's centre.
                            SF(
                                "wave.3.right", 10f * s, tintSelected,
                                Modifier.offset((17f * s).dp, (-9f * s).dp),
                            )
                        }
                    }
                    T(
                        d.short_(), Look.inter(13f, W.Semibold), tintSelected,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        Modifier.alpha(0.8f),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // While this tile is switching, the spinner replaces the status dot and
                        // label.
                        if (switching.value == d.name) {
                            SmallSpinner(10f, tintSelected)
                            T("Switching", Look.inter(11f, W.Medium), tintSelected)
                        } else {
                            Box(
                                Modifier.size(5.dp)
                                    .background(
                                        when {
                                            // Offline is checked before selected, so an
                                            // unreachable selected device shows the bad colour. A
                                            // null online counts as reachable.
                                            d.online == false -> Look.bad
                                            on -> Look.live
                                            else -> Look.ink3
                                        },
                                        CircleShape,
                                    )
                            )
                            T(
                                when {
                                    d.online == false -> "Not answering"
                                    on -> "Playing here"
                                    else -> "Ready"
                                },
                                Look.inter(11f, W.Medium), tintSelected,
                            )
                        }
                    }
                }
            }
        }
        // A pending switch outranks a chime, and the fixed line shows only when neither is set.
        // The name is lowercased, so "Kitchen" reads "Moving to the kitchen…".
        T(
            switching.value?.let { "Moving to the ${it.lowercase()}…" }
                ?: chimed.value?.let { "Now on the ${it.lowercase()}." }
                ?: "Prayer times stay in the hallway.",
            Look.inter(12.5f), Look.ink3,
        )
    }
}
