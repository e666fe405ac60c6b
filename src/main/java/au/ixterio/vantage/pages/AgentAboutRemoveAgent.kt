package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.net.AgentsApi

/**
 * Deletes the agent, then reloads the agents store and runs [gone].
 * A failure's message is shown in [note].
 */
internal suspend fun removeAgent(
    agent: Agent,
    gone: () -> Unit,
    note: MutableState<String?>,
) {
    try {
        AgentsApi.request("DELETE", "agents/${agent.id}")
        // The reload and gone run only after the delete succeeds. A throwing reload skips gone and
        // sets note.
        AgentsStore.load()
        gone()
    } catch (error: Exception) {
        note.value = error.message
    }
}
