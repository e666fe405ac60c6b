/*
 * Acts as a play/pause switch: a playing player is paused and the function returns at once,
 * otherwise playback goes through playFrom.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.net.CloudCall
import au.ixterio.vantage.net.CloudCalls

internal suspend fun togglePlayback(
    player: RecordingPlayer,
    store: CloudCalls,
    call: CloudCall,
    loading: MutableState<Boolean>,
    onItsWay: MutableState<Boolean>,
    noRecording: MutableState<Boolean>,
    position: MutableState<Double>,
) {
    if (player.playing) { player.pause(); return }
    // Resumes from the stored position rather than from the start, so a position of 12.5 restarts
    // at 12.5.
    playFrom(player, store, call, loading, onItsWay, noRecording, position, position.value)
}
