package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Installs the skill named by [ref] onto the agent, records it in
 * [added] and passes the skills the agent now reports to [installed].
 * A failure's message is shown in [problem]; [installing] is cleared
 * either way.
 */
internal suspend fun installSkill(
    agent: Agent,
    ref: String,
    added: SnapshotStateList<String>,
    installed: (List<JsonObject>) -> Unit,
    problem: MutableState<String?>,
    installing: MutableState<String?>,
) {
    try {
        // Installs get a longer timeout than other requests.
        val response = AgentsApi.request(
            "POST",
            "agents/${agent.id}/skills",
            body = buildJsonObject { put("reference", ref) },
            timeoutSeconds = 120,
        )
        // The ref is recorded only after the response reads as an object, so a bad reply leaves
        // added unchanged.
        val top = response.obj
        added += ref
        installed(top.list("skills"))
    } catch (error: Exception) {
        problem.value = error.message
    }
    // This runs after success or any caught Exception, including coroutine cancellation. Only an
    // Error skips it.
    installing.value = null
}
