/*
 * Renders the speaker console screen in Compose from the state flow collected from SpeakerState,
 * plus some local UI state. The screen stacks a hero section, an optional error banner, and then
 * either an empty-state view or a scrollable list of downloads and saved items with controls
 * pinned below it. Volume is held locally so that a drag in the controls is not overwritten by
 * incoming state, and it resyncs once the drag ends. Row taps pass the item to play or
 * addToSoundboard.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.StyledText
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press

/**
 * One library entry. mins is optional and defaults to null, and priority defaults to false.
 */
data class LibIt(
    val kind: String,
    val id: String,
    val title: String,
    val dur: String,
    val mins: Int? = null,
    val priority: Boolean = false,
)

/**
 * A named list of library entries.
 */
data class LibGroup(val name: String, val items: List<LibIt>)

@Composable
fun SpeakerConsole(state: SpeakerState, nav: NavController) {
    val scope = rememberCoroutineScope()
    val st by state.state.collectAsState()
    var editing by remember { mutableStateOf(false) }
    /**
     * Error raised from the empty-state view through onProblem. It takes precedence over st.error
     * in the banner.
     */
    var problem by remember { mutableStateOf<String?>(null) }
    var volume by remember { mutableStateOf(state.volume) }
    var draggingVolume by remember { mutableStateOf(false) }
    /**
     * Copies the state's volume into the local value only while no drag is active. Keying on
     * draggingVolume reruns the effect when a drag ends, so the slider snaps back to st.volume.
     * For example, if the user holds the slider at 0.7 while the state reports 0.4, the slider
     * shows 0.7 until release and then 0.4.
     */
    LaunchedEffect(st.volume, draggingVolume) { if (!draggingVolume) volume = st.volume }

    // Downloads in progress, then saved library items that are not on the soundboard
    @Composable
    fun saved(st: SpeakerState) {
        // Keeps library items whose id is not on the soundboard. With 5 saved items and 2 on the
        // soundboard, 3 remain.
        val list = st.library.filter { !st.soundboard.contains(it.id) }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The count covers only the filtered saved items and excludes downloads.
            heading("Saved", list.size)
            st.downloads.forEach { d ->
                Row(
                    Modifier.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A failed download shows a warning icon and an error line in the bad colour.
                    // Any other state shows a spinner.
                    if (d.state == "failed") {
                        SF("exclamationmark.circle", 13f, Look.bad)
                    } else {
                        SmallSpinner(16f)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Falls back to the URL when the download has no title yet.
                        T(
                            d.title ?: d.url,
                            Look.inter(14f, W.Medium),
                            Look.ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        T(
                            if (d.state == "failed") d.error ?: "Could not download that link"
                            else "Downloading to your box",
                            Look.inter(12f),
                            if (d.state == "failed") Look.bad else Look.ink3,
                        )
                    }
                }
            }
            // The placeholder appears only when both lists are empty. A failed download still
            // counts, so it hides the placeholder.
            if (list.isEmpty() && st.downloads.isEmpty()) {
                T("Nothing saved yet.", Look.inter(13f), Look.ink3)
            }
            // A hairline is drawn between rows only, never above the first.
            list.forEachIndexed { index, item ->
                if (index > 0) BHairline()
                // Splits the stored title into a display title and an optional byline. When no
                // title part comes back, the full stored title is shown, and the byline line is
                // omitted when it is null.
                val (title, by) = SpeakerState.split(item.title)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(32.dp)
                            .press { play(item) }
                            .background(Look.sunk, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        SF("play.fill", 12f, Look.ink)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        T(
                            title ?: item.title,
                            Look.inter(14.5f, W.Medium).ltr(),
                            Look.ink,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        by?.let { T(it, Look.inter(12.5f), Look.ink3) }
                    }
                    Box(
                        Modifier.size(30.dp).press { addToSoundboard(item) },
                        contentAlignment = Alignment.Center,
                    ) {
                        SF("text.badge.plus", 14f, Look.ink3)
                    }
                }
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        hero(st, nav)
        // The local problem wins over the state's error, so only one banner is shown.
        val error = problem ?: st.error
        if (error != null) {
            StyledText(
                error,
                Look.inter(13.0f, W.Medium), Look.bad,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .background(Look.bad.copy(alpha = 0.1f), RoundedCornerShape(Look.r))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
        // nothing playing, nothing queued and nothing saved
        val empty = st.status == EngineStatus.Idle && st.queue.isEmpty() && st.library.isEmpty()

        // The empty-state view takes all the remaining height. Otherwise the list scrolls inside
        // the weighted column and the controls stay outside it at the bottom.
        if (empty) {
            emptyState(state, nav, onProblem = { problem = it }, modifier = Modifier.weight(1f))
        } else {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                saved(st)
            }
            // Passes the editing flag and local volume with setters. The drag callback toggles
            // draggingVolume, which pauses and resumes the sync above.
            controls(state, st, editing, { editing = it }, volume, { draggingVolume = it }, { volume = it })
        }
    }
}
