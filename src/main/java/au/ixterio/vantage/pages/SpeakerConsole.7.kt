package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun volumeControl(
    volume: MutableState<Double>,
    scope: CoroutineScope,
    state: MutableState<SpeakerState>,
    draggingVolume: MutableState<Boolean>,
    problem: MutableState<String>,
    st: SpeakerState,
) {
    val muted = st.muted
    Column(verticalArrangement = Arrangement.spacedBy(sdp(12f))) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            // Baseline alignment keeps the 19 and 15 size texts level despite their different
            // heights.
            T(
                "Volume", Look.inter(19f, W.Bold), Look.ink,
                Modifier.alignByBaseline()
            )
            Spacer(Modifier.weight(1f))
            // The number is truncated, not rounded: 40.9 reads 40 while dragging, then done rounds
            // it to 41.
            T(
                if (muted) "Muted" else volume.value.toInt().toString(),
                Look.inter(15f, W.Semibold, tabular = true), if (muted) Look.warn else Look.ink2,
                Modifier.alignByBaseline()
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.width(26.dp)
                    .press {
                        // Mute passes no command, unlike the volume paths, but shares the same
                        // state holders.
                        go(scope, state, draggingVolume, volume, problem, "mute")
                    },
                contentAlignment = Alignment.Center
            ) {
                SF(
                    if (muted) "speaker.slash.fill" else "speaker.fill", 14f * s,
                    if (muted) Look.warn else Look.ink2
                )
            }
            VolumeSlider(
                volume.value,
                Modifier.weight(1f),
                editing = { draggingVolume.value = it },
                change = { volume.value = it },
                done = {
                    // Snap to a whole step before sending the level.
                    volume.value = Math.round(volume.value).toDouble()
                    go(
                        scope, state, draggingVolume, volume, problem, "volume",
                        command(volume = volume.value.toInt())
                    )
                }
            )
            // This icon has no press handler; its 26.dp width matches the mute box so the slider
            // sits between equal columns.
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                SF("speaker.wave.3.fill", 14f * s, Look.ink3)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("Quiet" to 20, "Normal" to 40, "Loud" to 65).forEach { (name, level) ->
                val on = !muted && volume.value.toInt() == level
                val fg = if (on) Look.onAccent else Look.ink
                Column(
                    Modifier.weight(1f)
                        .height(sdp(48f))
                        .press {
                            // Set locally before sending, so the readout and highlight show the
                            // new level at once.
                            volume.value = level.toDouble()
                            go(
                                scope, state, draggingVolume, volume, problem, "volume",
                                command(volume = level)
                            )
                        }
                        .background(if (on) Look.accent else Look.sunk, RoundedCornerShape(10.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
                ) {
                    T(name, Look.inter(14f, W.Semibold), fg)
                    T(
                        level.toString(), Look.inter(11.5f, W.Medium, tabular = true), fg,
                        Modifier.alpha(0.7f)
                    )
                }
            }
        }
        // Fixed text; these levels are not read from st or the presets.
        T(
            "Adhan: 70 at Fajr, 65 the rest.", Look.inter(12.5f),
            Look.ink3
        )
    }
}
