/*
 * Refreshes the connected ids, then merges them into picked only while started is still false.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

suspend fun startPickedWithConnected(
    connected: MutableState<Set<String>>,
    started: MutableState<Boolean>,
    picked: MutableState<Set<String>>,
) {
    readConnected(connected)
    if (!started.value) {
        started.value = true
        // Set union, so ids that are already picked are not duplicated.
        picked.value = picked.value + connected.value
    }
}
