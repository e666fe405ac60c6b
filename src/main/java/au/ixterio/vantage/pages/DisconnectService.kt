/*
 * Disconnects the service by its kind, then clears working and calls changed.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

internal suspend fun disconnectService(
    sv: BoxConnectors.Service, changed: () -> Unit,
    working: MutableState<Boolean>,
) {
    BoxConnectors.disconnect(sv.kind)
    working.value = false
    changed()
}
