package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Disconnect action for a calendar entry in the connect page section.
private fun onDisconnectClick(id: String, scope: CoroutineScope, roundDelegate: MutableState<Int>) {
  // Arguments are reordered for disconnect, which takes the id last.
  disconnect(scope, roundDelegate, id)
}
