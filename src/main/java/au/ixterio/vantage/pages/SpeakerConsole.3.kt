package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.HttpError
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun SpeakerConsole(onBack: () -> Unit, onGoHosts: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf(SpeakerState()) }
    var problem by remember { mutableStateOf<String?>(null) }
    var link by remember { mutableStateOf("") }
    var volume by remember { mutableStateOf(15.0) }
    var draggingVolume by remember { mutableStateOf(false) }
    var switching by remember { mutableStateOf<String?>(null) }
    var chimed by remember { mutableStateOf<String?>(null) }
    var showAllSounds by remember { mutableStateOf(false) }

    suspend fun load() {
        try {
            // A reply that does not parse counts as a failure, so the last good state stays on
            // screen and an error is shown.
            val fresh = SpeakerState.read(AgentsApi.get("speakers/state")) ?: throw IllegalStateException()
            state = fresh
            problem = null
            // Keep the slider where the user is holding it.
            if (!draggingVolume) volume = fresh.volume ?: volume
        } catch (e: Exception) {
            // Only an HttpError's own message reaches the user. Any other failure gets this fixed
            // text.
            problem = (e as? HttpError)?.message ?: "Can't reach the speakers right now."
        }
    }

    suspend fun send(action: String, body: JsonObject = command()) {
        try {
            val fresh = SpeakerState.read(AgentsApi.request("POST", "speakers/$action", body)) ?: throw IllegalStateException()
            state = fresh
            if (!draggingVolume) volume = fresh.volume ?: volume
            problem = null
        } catch (e: Exception) {
            problem = (e as? HttpError)?.message ?: "The speakers did not take that."
        }
    }

    // The request is not awaited. It is cancelled if the console leaves composition first.
    fun go(action: String, body: JsonObject = command()) { scope.launch { send(action, body) } }

    // Casts the typed link and clears the field.
    fun cast(empty: Boolean) {
        if (!empty) {
            // Take the text before clearing the field, so the cast still uses what was typed.
            val u = link
            link = ""
            go("cast", command(u))
        }
    }

    // Runs once while this console is shown and is cancelled when it leaves. The first load
    // happens at once, then every 8 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            load()
            delay(8_000)
        }
    }

}
