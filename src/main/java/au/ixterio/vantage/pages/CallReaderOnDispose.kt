package au.ixterio.vantage.pages

import androidx.compose.runtime.DisposableEffectResult

// Close the player when the reader screen leaves.
class CallReaderOnDispose(private val player: RecordingPlayer) : DisposableEffectResult { override fun dispose() { player.close() } }
