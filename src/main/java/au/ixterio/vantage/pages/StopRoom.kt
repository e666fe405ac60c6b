/*
 * Asks the chat service to stop the current room, then reloads messages, typing, status, busy and
 * failure through refresh, whatever the stop call did.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObject

/* ───────── Conversation ───────── */

internal suspend fun stopRoomAndRefresh(room: MutableState<Room>,
                                       messages: SnapshotStateList<Msg>,
                                       typing: MutableState<String?>,
                                       status: MutableState<JsonObject?>,
                                       busy: MutableState<Boolean>,
                                       failure: MutableState<String>) {
    // The POST sends an empty JSON object to the room's current id, and its response is not used.
    try {
        ChatApi.request("POST", "rooms/${room.value.id}/stop", buildJsonObject { })
    } catch (e: Throwable) {
        // a failed stop still refreshes the conversation
    }
    refresh(messages, room, typing, status, busy, failure)
}
