/*
 * Starts recording playback by calling callReaderPlay without the start offset that
 * playCallRecordingAt passes.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business

suspend fun startRecordingPlayback(
    player: RecordingPlayer,
    b: Business, id: String,
    fetching: MutableState<Boolean>, noRecording: MutableState<Boolean>
) {
    callReaderPlay(player, b, id, fetching, noRecording)
}
