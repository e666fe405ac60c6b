package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Reloads the agent list, then opens the room with the given [id]. */
internal suspend fun agentsPageOpenById(id: String, openId: MutableState<String?>) {
    AgentsStore.load()
    // The id is used unchanged, with no "direct-" prefix added.
    agentsPageSetOpenId(openId, id)
}
