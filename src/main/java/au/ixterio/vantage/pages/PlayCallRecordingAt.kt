/*
 * Starts recording playback at offset t by passing the offset to callReaderPlay with the same
 * player, ids and flags.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business

suspend fun playCallRecordingAt(
    t: Double,
    player: RecordingPlayer,
    b: Business, id: String,
    fetching: MutableState<Boolean>, noRecording: MutableState<Boolean>
) {
    callReaderPlay(player, b, id, fetching, noRecording, t)
}
