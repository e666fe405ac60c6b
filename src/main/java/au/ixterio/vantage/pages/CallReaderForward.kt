package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.model.Business

// Play from ten seconds after the current position.
internal suspend fun callReaderForward(player: RecordingPlayer, business: Business, callId: String, fetching: MutableState<Boolean>, noNumber: MutableState<Boolean>) = callReaderPlay(player, business, callId, fetching, noNumber, player.position + 10)
