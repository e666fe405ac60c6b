/*
 * Posts an archive request for one task to Pulse, then calls Pulse.load, and finally runs done.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Pulse
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.archiveTask(id: Int, done: () -> Unit, problem: MutableState<String?>) {
    // Pulse.load runs only after the post succeeds; any thrown step skips what follows and fills
    // problem.
    runCatching {
        Pulse.post("api/tasks/$id/archive")
        Pulse.load()
        done()
    }.onFailure { problem.value = "Pulse would not archive it: ${it.message}" }
}
