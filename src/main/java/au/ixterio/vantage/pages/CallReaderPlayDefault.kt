package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.model.Business

// Play the recording without a start position.
internal suspend fun callReaderPlayDefault(player: RecordingPlayer, business: Business, callId: String, fetching: MutableState<Boolean>, noNumber: MutableState<Boolean>) = callReaderPlay(player, business, callId, fetching, noNumber)
