/*
 * Resumes playback from the last stored position by passing position.value to playFrom as the
 * start time.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.net.CloudCall
import au.ixterio.vantage.net.CloudCalls

private suspend fun playFromCurrent(
    player: RecordingPlayer,
    store: CloudCalls,
    call: CloudCall,
    loading: MutableState<Boolean>,
    onItsWay: MutableState<Boolean>,
    noRecording: MutableState<Boolean>,
    position: MutableState<Double>,
) {
    // wasPlaying receives the inverse of player.playing as read now, so a paused player passes
    // true and a playing one passes false.
    playFrom(player, store, call, loading, onItsWay, noRecording, position,
        position.value, wasPlaying = !player.playing)
}
