package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Sends the "device" command for a device: marks it as switching while the
 *  command is sent, then marks it as chimed for four seconds. */
internal suspend fun chimeDevice(
    d: SpeakerState.Device,
    switching: MutableState<String?>,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    chimed: MutableState<String?>,
) {
    switching.value = d.name
    speakerConsoleSend(state, draggingVolume, volume, problem, "device", command(name = d.name))
    // Cleared once the send returns, so the four-second wait doesn't count as switching.
    switching.value = null
    chimed.value = d.name
    delay(4000)
    // Clear only if no later chime replaced the name during the delay.
    if (chimed.value == d.name) chimed.value = null
}
