package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.model.Business

// Play from the position held in the scrubber state.
internal suspend fun callReaderPlayAtPosition(position: MutableState<Double>, player: RecordingPlayer, business: Business, callId: String, fetching: MutableState<Boolean>, noNumber: MutableState<Boolean>) = callReaderPlay(player, business, callId, fetching, noNumber, position.value)
