/*
 * Starts playback from a caller-given time t, handing every state holder to playFrom unchanged and
 * reading nothing from position or player itself.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.net.CloudCall
import au.ixterio.vantage.net.CloudCalls

private suspend fun playFromPosition(
    player: RecordingPlayer,
    store: CloudCalls,
    call: CloudCall,
    loading: MutableState<Boolean>,
    onItsWay: MutableState<Boolean>,
    noRecording: MutableState<Boolean>,
    position: MutableState<Double>,
    t: Double,
) {
    // No wasPlaying argument is passed here.
    playFrom(player, store, call, loading, onItsWay, noRecording, position, t)
}
