package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.shell.PageStack

/** Deletes the room on the server. On success the page is marked deleted, the store reloads, the
 *  page closes and [gone] runs; a failure shows as the page's problem. */
internal suspend fun deleteRoom(
    room: Room,
    gone: () -> Unit,
    deleted: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    try {
        AgentsApi.request("DELETE", "rooms/${room.id}")
        // Set before the page closes, so the settings save run on dispose receives true rather
        // than stale false.
        deleted.value = true
        AgentsStore.load()
        PageStack.back()
        gone()
    } catch (e: Exception) {
        problem.value = e.message
    }
}
