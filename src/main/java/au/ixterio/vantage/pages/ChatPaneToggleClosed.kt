/*
 * Sends a PATCH to the room's path with a body that inverts its current closed flag, so an open
 * room gets closed=true and a closed one closed=false; then the agent store reloads and the pane's
 * messages, room, typing and status state are refreshed.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Flips the room's closed flag; failures are ignored, the lists are reloaded either way. */
internal suspend fun chatPaneToggleClosed(
    room: MutableState<Room?>,
    messages: SnapshotStateList<Msg>,
    typing: MutableState<String?>,
    status: MutableState<JsonObject?>,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    runCatching {
        ChatApi.request(
            "PATCH",
            "rooms/${chatPaneRoom(room).id}",
            buildJsonObject { put("closed", !chatPaneRoom(room).isClosed) },
        )
    }
    AgentsStore.load()
    chatPaneRefresh(messages, room, typing, status, busy, failure)
}
