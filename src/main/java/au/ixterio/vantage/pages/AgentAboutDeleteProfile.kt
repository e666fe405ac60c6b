package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.net.AgentsApi

/**
 * Deletes the agent's profile, then reloads the agents store whether or
 * not the delete worked. A failure's message is shown in [note].
 */
internal suspend fun deleteAgentProfile(agent: Agent, note: MutableState<String?>) {
    try {
        // Catching Throwable means even an Error from the request is shown in note rather than
        // stopping the reload.
        AgentsApi.request("DELETE", "profiles/agent/${agent.id}")
    } catch (error: Throwable) {
        note.value = error.message
    }
    // This runs after a failed delete too, so the store matches the server either way.
    AgentsStore.load()
}
