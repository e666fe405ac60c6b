/*
 * Sets client id's status to st with a Pulse patch, reloads Pulse, then calls openClient for that
 * client using the stored scope sc rather than the scope passed in. An exception from any of the
 * three steps is caught and its message is written to sa.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ClientPatchAndOpen(
    private val id: Int,
    private val st: String,
    private val sc: CoroutineScope,
    private val pk: MutableState<Int?>,
    private val dj: MutableState<JsonObject?>,
    private val sa: MutableState<String>,
    private val bi: MutableState<Pair<String, Boolean>>,
    private val biz: Business,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            // The body is a JSON object with the single key status holding st.
            Pulse.patch("api/clients/$id", buildJsonObject { put("status", st) })
            Pulse.load()
            openClient(sc, pk, dj, sa, bi, biz, id)
        }.onFailure { setClientSaid(sa, "Pulse would not change the status: ${it.message}") }
    }
}
