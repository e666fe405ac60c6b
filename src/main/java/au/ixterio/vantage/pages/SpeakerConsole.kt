package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Only non-null arguments become keys, so a call with no arguments gives an empty object.
 */
private fun command(url: String? = null, id: String? = null, volume: Int? = null, index: Int? = null, name: String? = null): JsonObject =
    buildJsonObject {
        if (url != null) put("url", url)
        if (id != null) put("id", id)
        if (volume != null) put("volume", volume)
        if (index != null) put("index", index)
        if (name != null) put("name", name)
    }

/** The speaker console. Reloads the speaker state every 3 s; wide screens tile the panels over
 * three columns, narrow ones stack them in one. */
@Composable
fun SpeakerConsole() {
    val state = remember { mutableStateOf<SpeakerState?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val link = remember { mutableStateOf("") }
    val volume = remember { mutableStateOf(0.0) }
    val draggingVolume = remember { mutableStateOf(false) }
    val switching = remember { mutableStateOf<Any?>(null) }
    val chimed = remember { mutableStateOf<Any?>(null) }
    val showAllSounds = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so one polling loop runs while the console stays composed and is cancelled
    // when it leaves. The first load runs at once, and each later one starts 3000 ms after the
    // previous load returns.
    LaunchedEffect(Unit) {
        while (isActive) {
            load(state, problem, draggingVolume, volume)
            delay(3000)
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(Look.paper)) {
        // Widths of 1000 dp and up get the three-column layout. Anything narrower stacks every
        // panel in one column.
        val wide = maxWidth >= 1000.dp
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val st = state.value
            // Until the first state arrives, only this line shows: the problem text if there is
            // one, otherwise the placeholder. The early return skips the panels.
            if (st == null) {
                T(problem.value ?: "Checking the speakers…", Look.inter(14f), Look.ink3, Modifier.padding(top = 80.dp))
                return@Column
            }
            // The width is capped at 1480 dp, and the parent's centred alignment keeps the capped
            // box in the middle of wider screens.
            Box(Modifier.widthIn(max = 1480.dp).fillMaxWidth().padding(horizontal = sdp(44f), vertical = sdp(26f)), contentAlignment = Alignment.TopStart) {
                if (wide) {
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(40f))) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(30f)), horizontalAlignment = Alignment.Start) {
                            speakers(scope, switching, state, draggingVolume, volume, problem, chimed, st)
                            nowPlaying(scope, state, draggingVolume, volume, problem, st)
                            volumeControl(volume, scope, state, draggingVolume, problem, st)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(30f)), horizontalAlignment = Alignment.Start) {
                            // Up next is left out entirely when the queue is empty, and library
                            // when there are no collections.
                            if (st.queue.isNotEmpty()) upNext(scope, state, draggingVolume, volume, problem, st)
                            playLink(link, scope, state, draggingVolume, volume, problem)
                            saved(scope, state, draggingVolume, volume, problem, st)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(30f)), horizontalAlignment = Alignment.Start) {
                            if (st.collections.isNotEmpty()) library(state, draggingVolume, volume, problem, st)
                            board(showAllSounds, scope, state, draggingVolume, volume, problem, st)
                        }
                    }
                } else {
                    // The panels are the same as in the wide layout, but library comes before
                    // saved here.
                    Column(verticalArrangement = Arrangement.spacedBy(sdp(30f)), horizontalAlignment = Alignment.Start) {
                        speakers(scope, switching, state, draggingVolume, volume, problem, chimed, st)
                        nowPlaying(scope, state, draggingVolume, volume, problem, st)
                        volumeControl(volume, scope, state, draggingVolume, problem, st)
                        if (st.queue.isNotEmpty()) upNext(scope, state, draggingVolume, volume, problem, st)
                        playLink(link, scope, state, draggingVolume, volume, problem)
                        if (st.collections.isNotEmpty()) library(state, draggingVolume, volume, problem, st)
                        saved(scope, state, draggingVolume, volume, problem, st)
                        board(showAllSounds, scope, state, draggingVolume, volume, problem, st)
                    }
                }
            }
            // Once state exists, problems appear here under the panels instead of replacing them.
            problem.value?.let { T(it, Look.inter(13f), Look.ink3, Modifier.padding(bottom = 20.dp)) }
        }
    }
}
