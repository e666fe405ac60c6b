/*
 * Posts an archive request for client id to Pulse, then clears pk and dj and reloads Pulse; any
 * exception is caught and its message is written to sa.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Pulse
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class ClientArchive(
    private val id: Int,
    private val pk: MutableState<Int?>,
    private val dj: MutableState<JsonObject?>,
    private val sa: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            Pulse.post("api/clients/$id/archive")
            // Reached only if the post did not throw, so a failed archive leaves pk and dj as they
            // were.
            setClientPicked(pk, null); setClientDetail(dj, null); Pulse.load()
        }.onFailure { setClientSaid(sa, "Pulse would not archive them: ${it.message}") }
    }
}
