/*
 * Posts an archive request for one money item to Pulse, then calls Pulse.load, then done.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Pulse
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.archiveMoneyItem(id: Int, done: () -> Unit, problem: MutableState<String?>) {
    // If the post, the load or done throws, the remaining steps are skipped and problem gets the
    // error message.
    runCatching {
        Pulse.post("api/money/items/$id/archive")
        Pulse.load()
        done()
    }.onFailure { problem.value = "Pulse would not stop it: ${it.message}" }
}
