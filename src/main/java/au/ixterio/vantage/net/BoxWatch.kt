package au.ixterio.vantage.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.pages.SetupPlan
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// Keeps watch on the licence state of the paired box and on what the box reports about itself.
object BoxWatch {
    enum class State { Fine, Lapsed, Removed, Unreachable }

    var state by mutableStateOf(State.Fine)
    var found by mutableStateOf<BoxFound?>(null)

    // The saved business with its tool list refreshed, set whenever the box's tools no longer
    // match the saved copy; null while the saved copy still holds.
    var updated by mutableStateOf<Business?>(null)

    private var started = false

    fun start(scope: CoroutineScope) {
        // Preview switch: shows the refusal screen without asking a box
        System.getenv("VANTAGE_REFUSED_PREVIEW")?.let {
            // Any value other than "removed" shows Lapsed, and no watch loop starts.
            state = if (it == "removed") State.Removed else State.Lapsed
            return
        }
        // The started flag keeps a second loop from running, and without a saved pass there is no
        // box to ask.
        if (started || BoxPass.load() == null) return
        started = true
        scope.launch {
            while (true) {
                look()
                // A removed device stops watching, and clearing started lets a later start() run
                // the loop again.
                if (state == State.Removed) { started = false; return@launch }
                try {
                    // A null answer means the box stopped; nothing more to watch
                    if (BoxClient.get("/licence/watch", 75L) == null) {
                        started = false; return@launch
                    }
                } catch (e: Exception) {
                    // Wait before asking again after a failed hold
                    delay(10_000)
                }
            }
        }
    }

    /** "Check again": one look now. */
    suspend fun poll() = look()

    // Asks the box who it is and updates the licence state, the found box and, if needed,
    // the saved business's tools.
    suspend fun look() {
        try {
            // No answer leaves state, found and updated exactly as they were.
            val (code, body) = BoxClient.get("/identity") ?: return
            when {
                code == 200 -> {
                    state = State.Fine
                    val f = BoxFound.from(
                        runCatching { Json.parseToJsonElement(String(body)).obj }.getOrNull(),
                        BoxPass.load()?.address ?: ""
                    )
                    found = f
                    BoxConnection.business()?.let { corrected ->
                        if (System.getenv("IXTERIO_LOGIN") == null) {
                            val landlord = f.tools.map { it.id }
                            val chose = SetupPlan.load()?.picked ?: emptyList()
                            val want = SetupPlan.tools(landlord, chose)
                            // Saving happens only on a mismatch, so an unchanged tool list writes
                            // nothing.
                            if (corrected.tools != want) {
                                val refreshed = corrected.copy(tools = want)
                                // A failed save is ignored, yet updated is still set, so the
                                // refreshed copy is shown even if it was not stored.
                                runCatching { BoxConnection.save(refreshed, BoxPass.load()?.address ?: "") }
                                updated = refreshed
                            }
                        }
                    }
                }
                // Any other status or error code changes nothing here and keeps the previous
                // state.
                code == 403 && BoxClient.code(body) == "licence-lapsed" -> state = State.Lapsed
                code == 401 && BoxClient.code(body) == "unknown-device" -> state = State.Removed
                else -> Unit
            }
        } catch (e: Exception) {
            // A look cut short by its caller going away says nothing about the box.
            if (e is CancellationException) throw e
            state = State.Unreachable
        }
    }
}
