package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Moves `m` to group `gid`; on success stores the server's "learned" note and calls `changed`.
internal suspend fun learnMailGroup(
    m: Message,
    gid: String,
    changed: () -> Unit,
    note: MutableState<String>,
) {
    // On failure neither `note` nor `changed` is touched, so the previous note remains.
    Mail.post("mail/move", buildJsonObject {
        put("id", m.item.id)
        put("group", gid)
    }).onSuccess {
        // Set before changed() so the callback already sees the new note.
        note.value = it.str("learned") ?: ""
        changed()
    }
}
