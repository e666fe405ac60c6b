package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.AgentsApi

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Moves the agent to [business], then reloads the agents store and
 * runs [gone]. A failure's message is shown in [note].
 */
internal suspend fun setAgentBusiness(
    agent: Agent,
    business: Business,
    gone: () -> Unit,
    note: MutableState<String?>,
) {
    try {
        AgentsApi.request(
            "PUT",
            "agents/${agent.id}/business",
            body = buildJsonObject { put("business", business.id) },
        )
        // The store is reloaded and gone runs only after the PUT succeeds. If the reload throws,
        // gone is skipped and its message is shown instead.
        AgentsStore.load()
        gone()
    } catch (error: Exception) {
        note.value = error.message
    }
}
