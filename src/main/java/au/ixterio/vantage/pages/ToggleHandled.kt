/*
 * Flips a call's handled flag through the store, raising busy for the duration and exposing the
 * store's returned message as problem.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.net.CloudCall
import au.ixterio.vantage.net.CloudCalls

internal suspend fun toggleHandled(
    store: CloudCalls,
    call: CloudCall,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    busy.value = true
    // Each toggle overwrites any earlier problem with setHandled's result.
    problem.value = store.setHandled(call.id, !call.handled)
    busy.value = false
}
