/*
 * Wraps readConnected only, handing it the same connected-set state.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

suspend fun refreshConnected20(connected: MutableState<Set<String>>) {
    readConnected(connected)
}
