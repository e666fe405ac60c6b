package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Reloads the agent list, then opens the direct room for [id]. */
internal suspend fun agentsPageDirectOpen(id: String, openId: MutableState<String?>) {
    // The store reload finishes before the room id is set.
    AgentsStore.load()
    // Direct room ids carry a prefix, e.g. "direct-42".
    agentsPageSetOpenId(openId, "direct-$id")
}
