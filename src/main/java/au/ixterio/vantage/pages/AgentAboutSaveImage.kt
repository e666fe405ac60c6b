package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/**
 * Saves a new picture for [agent] and reloads the agents store. If the
 * picture could not be saved, a note is shown instead.
 */
internal suspend fun saveAgentImage(
    agent: Agent,
    jpeg: ByteArray,
    note: MutableState<String?>,
) {
    val path = "profiles/agent/${agent.id}/image"
    // The store is reloaded only when putPicture reports success; on failure the note is set and
    // the store is left as it was.
    if (putPicture(path, jpeg)) {
        AgentsStore.load()
    } else {
        note.value = "That photo could not be saved just now."
    }
}
