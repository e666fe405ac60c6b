package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/**
 * Saves a new picture for [room] and reloads the agents store. If the
 * picture could not be saved, a problem is shown instead.
 */
internal suspend fun saveRoomImage(
    room: Room,
    jpeg: ByteArray,
    problem: MutableState<String?>,
) {
    val path = "profiles/room/${room.id}/image"
    // The store is reloaded only on success; a failed save just sets problem.
    if (putPicture(path, jpeg)) {
        AgentsStore.load()
    } else {
        problem.value = "That picture could not be saved just now."
    }
}
