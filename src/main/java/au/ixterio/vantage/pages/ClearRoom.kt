/*
 * Posts an empty JSON body to the room's clear endpoint, then resets confirmClear and reloads
 * AgentsStore; any exception's message becomes the problem instead.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.AgentsApi
import kotlinx.serialization.json.buildJsonObject

internal suspend fun clearRoom(
    room: Room,
    confirmClear: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    try {
        AgentsApi.request("POST", "rooms/${room.id}/clear", buildJsonObject { })
        // This runs only after the request returns, so a failed clear leaves confirmClear set.
        confirmClear.value = false
        AgentsStore.load()
    } catch (e: Exception) {
        problem.value = e.message
    }
}
