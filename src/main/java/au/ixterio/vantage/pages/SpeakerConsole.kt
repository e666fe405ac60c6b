/*
 * Builds the speaker control screen in Compose. A loop reads the speakers' state from AgentsApi
 * every 3 s, and every panel draws from that one snapshot. Taps post actions, and each reply
 * replaces the snapshot at once. SpeakerConsole creates the MutableState holders (state, problem,
 * volume, draggingVolume, link and a few screen flags) and hands the same ones to each panel, so a
 * poll or reply seen by one panel is seen by all. The actions defined here run through go, which
 * launches speakerConsoleSend in the screen's scope, with bodies built by command. The volume
 * slider raises draggingVolume while held so that neither polls nor replies move it under the
 * finger.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.SmallSpinner
import au.ixterio.vantage.ui.press
import kotlinx.coroutines.launch
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.HttpError
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.ui.s
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.shell.PageStack

/**
 * Builds a request body that holds only the arguments that are not null, so one helper serves
 * every action. command() gives an empty object and command(volume = 40) gives {"volume":40}.
 * Positional calls pick by order, so command(null, null, null, 3) gives {"index":3}.
 */
internal fun command(url: String? = null, id: String? = null, volume: Int? = null, index: Int? = null, name: String? = null): JsonObject =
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
    // Null until the first successful read. While it is null, the screen shows only a waiting line
    // or the last problem.
    val state = remember { mutableStateOf<SpeakerState?>(null) }
    // Message from the last failed read or action. Any later success sets it back to null.
    val problem = remember { mutableStateOf<String?>(null) }
    val link = remember { mutableStateOf("") }
    // Slider position in percent, kept apart from state. load and speakerConsoleSend copy the
    // speaker's level into it only while draggingVolume is false.
    val volume = remember { mutableStateOf(0.0) }
    val draggingVolume = remember { mutableStateOf(false) }
    // Name of the device being switched to, or null. While it is set, every speaker tile is
    // disabled and the footer says the music is moving.
    val switching = remember { mutableStateOf<String?>(null) }
    // Name of the device that last chimed. It drives the small wave icon on that tile and the
    // footer line.
    val chimed = remember { mutableStateOf<String?>(null) }
    val showAllSounds = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Runs until the composable leaves. Leaving cancels the effect's coroutine, which ends the
    // delay and the isActive loop. A failed load keeps the last state and only sets problem.
    LaunchedEffect(Unit) {
        while (isActive) {
            load(state, problem, draggingVolume, volume)
            delay(3000)
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(Look.paper)) {
        // Layout switch point. At 1000 dp and wider, the panels go into three equal columns;
        // narrower screens get one column in the same order.
        val wide = maxWidth >= 1000.dp
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val st = state.value
            // Nothing else can be drawn before the first good read, because every panel takes a
            // non-null SpeakerState. If a load has failed, its message replaces the waiting text.
            if (st == null) {
                T(problem.value ?: "Checking the speakers…", Look.inter(14f), Look.ink3, Modifier.padding(top = 80.dp))
                return@Column
            }
            // Caps the content at 1480 dp wide, so on very wide windows the three columns stop
            // growing and sit at the start.
            Box(Modifier.widthIn(max = 1480.dp).fillMaxWidth().padding(horizontal = sdp(44f), vertical = sdp(26f)), contentAlignment = Alignment.TopStart) {
                if (wide) {
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(40f))) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(30f)), horizontalAlignment = Alignment.Start) {
                            // The first column holds device choice, now playing and volume, the
                            // same three panels that open the narrow layout.
                            speakers(scope, switching, state, draggingVolume, volume, problem, chimed, st)
                            nowPlaying(scope, state, draggingVolume, volume, problem, st)
                            volumeControl(volume, scope, state, draggingVolume, problem, st)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(30f)), horizontalAlignment = Alignment.Start) {
                            // Up next and the library appear only when they have something to
                            // list. The link field, saved list and sound board always show.
                            if (st.queue.isNotEmpty()) upNext(scope, state, draggingVolume, volume, problem, st)
                            playLink(link, scope, state, draggingVolume, volume, problem)
                            saved(scope, state, draggingVolume, volume, problem, st)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(30f)), horizontalAlignment = Alignment.Start) {
                            if (st.collections.isNotEmpty()) SpeakerConsoleLibrary(state, draggingVolume, volume, problem, st)
                            board(showAllSounds, scope, state, draggingVolume, volume, problem, st)
                        }
                    }
                } else {
                    // The narrow layout stacks the same panels in one column. The library moves up
                    // between the link field and the saved list.
                    Column(verticalArrangement = Arrangement.spacedBy(sdp(30f)), horizontalAlignment = Alignment.Start) {
                        speakers(scope, switching, state, draggingVolume, volume, problem, chimed, st)
                        nowPlaying(scope, state, draggingVolume, volume, problem, st)
                        volumeControl(volume, scope, state, draggingVolume, problem, st)
                        if (st.queue.isNotEmpty()) upNext(scope, state, draggingVolume, volume, problem, st)
                        playLink(link, scope, state, draggingVolume, volume, problem)
                        if (st.collections.isNotEmpty()) SpeakerConsoleLibrary(state, draggingVolume, volume, problem, st)
                        saved(scope, state, draggingVolume, volume, problem, st)
                        board(showAllSounds, scope, state, draggingVolume, volume, problem, st)
                    }
                }
            }
            // Shown under the panels once a state exists. A failed poll or action therefore leaves
            // the last good state visible, with the message below it.
            problem.value?.let { T(it, Look.inter(13f), Look.ink3, Modifier.padding(bottom = 20.dp)) }
        }
    }
}

// Lays out a collection's header, its search field and its list of entries.
@Composable
private fun CollectionPage(
    collection: SpeakerState.Collection,
    nowPlaying: String,
    act: suspend (String, SpeakerState.Entry) -> Unit,
) {
    // The search text, the last tapped id and the ids queued from this page belong to the page.
    // They start empty each time it is pushed.
    var search by remember { mutableStateOf("") }
    var played by remember { mutableStateOf<String?>(null) }
    val queued = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    // The id prefix only picks the Quran wording for the search hint. Matching and rows are the
    // same for every collection.
    val quran = collection.id.startsWith("quran")
    // Matching ignores case and surrounding spaces. An entry shows if its title or group contains
    // the query, or if its number equals the query exactly. So "2" matches number 2 and any title
    // containing 2, while number 12 matches only through its title or group.
    val q = search.trim().lowercase()
    val shown = if (q.isEmpty()) collection.items else collection.items.filter {
        it.title.lowercase().contains(q) || it.number?.toString() == q ||
            (it.group ?: "").lowercase().contains(q)
    }
    Column(Modifier.fillMaxWidth().background(Look.paper)) {
        Row(
            Modifier.fillMaxWidth().padding(44.dp, 26.dp, 44.dp, 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            T(collection.title, Look.inter(28f, W.Bold), Look.ink, Modifier.alignByBaseline())
            collection.by?.let {
                T(it, Look.inter(15f), Look.ink3, Modifier.alignByBaseline())
            }
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.width(260.dp).height(34.dp)
                    .background(Look.sunk, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SF("magnifyingglass", 12f, Look.ink3)
                Box(Modifier.weight(1f)) {
                    if (search.isEmpty()) {
                        T(if (quran) "Surah name or number" else "Search",
                            Look.inter(13.5f), Look.ink3)
                    }
                    BasicTextField(
                        value = search, onValueChange = { search = it },
                        textStyle = Look.inter(13.5f, color = Look.ink),
                        cursorBrush = SolidColor(Look.accent2),
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // Hairline under the header row, inset to the same 44 dp as the header text.
        BHairline(Modifier.padding(horizontal = 44.dp))

        // The list is capped at 820 dp wide, narrower than the header, so long titles stay
        // readable on wide screens.
        Column(Modifier.widthIn(max = 820.dp).fillMaxWidth().padding(44.dp, 10.dp)) {
            // A group header is drawn when an entry's group differs from the one above it in the
            // shown list, or when it is the first row. Otherwise, each entry after the first gets
            // a hairline above it. An entry with no group never starts a header.
            shown.forEachIndexed { i, e ->
                if (e.group != null && (i == 0 || shown[i - 1].group != e.group)) T(
                    e.group, Look.inter(12.5f, W.Semibold), Look.ink3,
                    Modifier.padding(top = if (i == 0) 6.dp else 18.dp, bottom = 4.dp),
                )
                else if (i > 0) BHairline()
                // split gives a main title and an optional subtitle. When there is no main title,
                // the whole raw title is shown instead.
                val (title, sub) = SpeakerState.split(e.title)
                // A row counts as playing if it was tapped on this page or if its title equals the
                // speaker's current title. The mark therefore shows at once on tap, without
                // waiting for the next state.
                val playing = (played == e.id) || (nowPlaying == e.title)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A numbered entry shows its number in a right-aligned 30 dp column and drops
                    // its subtitle (see the check below). Unnumbered entries keep the subtitle
                    // line.
                    e.number?.let {
                        T(it.toString(), Look.inter(13f, W.Semibold, italic = true)
                            .copy(textAlign = TextAlign.End), Look.ink3, Modifier.width(30.dp))
                    }
                    Row(
                        Modifier.weight(1f).press {
                            // Marks the row before the request starts so the highlight is
                            // immediate. act runs in the page's own scope and is cancelled if the
                            // page leaves.
                            played = e.id
                            scope.launch { act("play", e) }
                        },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            T(title ?: e.title,
                                Look.inter(15f, if (playing) W.Semibold else W.Medium).ltr(), Look.ink)
                            if (sub != null && e.number == null)
                                T(sub, Look.inter(12.5f), Look.ink3)
                        }
                        if (playing) SF("speaker.wave.2.fill", 12f, Look.ink2)
                    }
                    Box(
                        Modifier.size(30.dp).press {
                            // The local list only grows and never holds the same id twice. The
                            // checkmark reflects taps on this page, not the speaker's real queue,
                            // and every tap still sends a queue action.
                            if (e.id !in queued) queued += e.id
                            scope.launch { act("queue", e) }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        SF(if (e.id in queued) "checkmark" else "text.badge.plus", 14f, Look.ink3)
                    }
                }
            }
            // Shown only when the search filters out every entry; an empty collection shows it
            // too.
            if (shown.isEmpty()) T("Nothing called that.", Look.inter(14f), Look.ink3,
                Modifier.padding(top = 20.dp))
        }
    }
}

/**
 * A second overload with the same kind of state, held in local delegated vars rather than shared
 * holders. It defines its own load, send, go and cast helpers, and it polls every 8 s instead of 3
 * s.
 */
@Composable
fun SpeakerConsole(onBack: () -> Unit, onGoHosts: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf(SpeakerState()) }
    var problem by remember { mutableStateOf<String?>(null) }
    var link by remember { mutableStateOf("") }
    // Starts at 15 until the first load supplies the speaker's level. A reply whose volume is null
    // keeps whatever value is already there.
    var volume by remember { mutableStateOf(15.0) }
    var draggingVolume by remember { mutableStateOf(false) }
    var switching by remember { mutableStateOf<String?>(null) }
    var chimed by remember { mutableStateOf<String?>(null) }
    var showAllSounds by remember { mutableStateOf(false) }

    suspend fun load() {
        try {
            // When read returns null, it is turned into an exception so it lands in the same catch
            // and shows the fixed wording.
            val fresh = SpeakerState.read(AgentsApi.get("speakers/state")) ?: throw IllegalStateException()
            state = fresh
            problem = null
            // Keep the slider where the user is holding it.
            if (!draggingVolume) volume = fresh.volume ?: volume
        } catch (e: Exception) {
            // Only an HttpError's own message reaches the screen. Any other failure gets the fixed
            // wording, and state keeps its last value.
            problem = (e as? HttpError)?.message ?: "Can't reach the speakers right now."
        }
    }

    // Posts to speakers/<action>. The reply is the whole new state, so a successful action
    // refreshes the screen without waiting for the next poll.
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

    // Fire-and-forget form of send, for click handlers that cannot suspend. It runs in this
    // composable's scope and stops if the composable leaves.
    fun go(action: String, body: JsonObject = command()) { scope.launch { send(action, body) } }

    // Casts the typed link and clears the field.
    fun cast(empty: Boolean) {
        if (!empty) {
            // Reads the text before clearing the field, so the request carries what was typed. The
            // empty flag comes from the caller and is not checked again here.
            val u = link
            link = ""
            go("cast", command(u))
        }
    }

    LaunchedEffect(Unit) {
        // Loops until the effect is cancelled when the composable leaves. delay is the point where
        // that cancellation takes effect.
        while (true) {
            load()
            delay(8_000)
        }
    }

}

// Heading row: a title with an optional count beside it, both aligned on their baseline.
@Composable
private fun heading(title: String, count: Int? = null) {
    // With no count, only the title is drawn. A count of 0 is still shown, because only null hides
    // it.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        T(title, Look.inter(19f, W.Bold), Look.ink, Modifier.alignByBaseline())
        if (count != null) T("$count", Look.inter(15f, W.Medium), Look.ink3, Modifier.alignByBaseline())
    }
}

/**
 * Updates only the holders. switching is set to the device name and back to null before the
 * function returns, and problem and chimed are cleared. It makes no request and leaves state,
 * draggingVolume and volume as they are.
 */
private fun speakersDeviceAction(
    d: SpeakerState.Device, switching: MutableState<String?>,
    state: MutableState<SpeakerState?>, draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>, problem: MutableState<String?>, chimed: MutableState<String?>,
) {
    val target = d.name
    switching.value = target
    problem.value = null
    chimed.value = null
    switching.value = null
}

@Composable
private fun speakers(
    scope: CoroutineScope,
    switching: MutableState<String?>,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    chimed: MutableState<String?>,
    st: SpeakerState,
) {
    // The selected tile uses the accent fill.
    return Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(sdp(10f)),
        horizontalAlignment = Alignment.Start,
    ) {
        // Label above the device row. The footer at the end of this panel reports switching
        // progress.
        T("Play on", Look.inter(13f, W.Medium), Look.ink3)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(sdp(8f)),
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-width tile per device, all in a single row. A device whose selected flag
            // is null counts as not selected.
            st.devices.forEach { d ->
                val on = d.selected == true
                val tintSelected = if (on) Look.onAccent else Look.ink
                // The tile is a play action, enabled only while nothing is switching
                // and the music isn't already on it.
                Column(
                    Modifier.weight(1f).height(sdp(84f)).press(
                        switching.value == null && !on,
                        onClick = remember(scope, d) {
                            {
                                // chimeDevice does the switch in the panel's scope. The handler is
                                // remembered per scope and device, so a new device value from a
                                // poll gets a new handler.
                                scope.launch {
                                    chimeDevice(d, switching, state, draggingVolume, volume, problem, chimed)
                                }
                            }
                        },
                    ).background(
                        if (on) Look.accent else Look.sunk, RoundedCornerShape(12.dp),
                    ),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(sdp(6f), Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The speaker, and — when it chimed — a wave a touch higher
                    // and to the right of it.
                    Box(
                        Modifier.height(sdp(24f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon is chosen by kind: display and group have their own icons, and
                        // any other kind, null included, gets the single speaker.
                        SF(
                            when (d.kind) {
                                "display" -> "tv"
                                "group" -> "hifispeaker.2"
                                else -> "hifispeaker"
                            },
                            18f * s, tintSelected,
                        )
                        // The wave is offset by amounts scaled with s, so it keeps its place
                        // beside the speaker icon at any scale.
                        if (chimed.value == d.name) {
                            SF(
                                "wave.3.right", 10f * s, tintSelected,
                                Modifier.offset((17f * s).dp, (-9f * s).dp),
                            )
                        }
                    }
                    // Uses the label when the device has one, otherwise its name, cut to one line.
                    T(
                        d.short_(), Look.inter(13f, W.Semibold), tintSelected,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        Modifier.alpha(0.8f),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // While this device is the switch target, a spinner and "Switching"
                        // replace the status dot and text.
                        if (switching.value == d.name) {
                            SmallSpinner(10f, tintSelected)
                            T("Switching", Look.inter(11f, W.Medium), tintSelected)
                        } else {
                            Box(
                                Modifier.size(5.dp)
                                    .background(
                                        when {
                                            // Offline wins over selected: a selected device with
                                            // online == false shows the bad colour and "Not
                                            // answering". online == null counts as reachable.
                                            d.online == false -> Look.bad
                                            on -> Look.live
                                            else -> Look.ink3
                                        },
                                        CircleShape,
                                    )
                            )
                            T(
                                when {
                                    d.online == false -> "Not answering"
                                    on -> "Playing here"
                                    else -> "Ready"
                                },
                                Look.inter(11f, W.Medium), tintSelected,
                            )
                        }
                    }
                }
            }
        }
        // Footer priority: an active switch first, then the last chimed device, then the fixed
        // note. Names are lowercased, so a device named Kitchen reads "Now on the kitchen."
        T(
            switching.value?.let { "Moving to the ${it.lowercase()}…" }
                ?: chimed.value?.let { "Now on the ${it.lowercase()}." }
                ?: "Prayer times stay in the hallway.",
            Look.inter(12.5f), Look.ink3,
        )
    }
}

// Draws a circular, pressable icon button.
@Composable
internal fun round(icon: String, size: Float, action: () -> Unit) {
    // The whole 44 sdp circle is the tap area. The icon size is scaled by s so it tracks the rest
    // of the scaled layout.
    Box(Modifier.size(sdp(44f)).press(action = action).background(Look.sunk, CircleShape), contentAlignment = Alignment.Center) {
        SF(icon, size * s, Look.ink)
    }
}

@Composable
private fun volumeControl(
    volume: MutableState<Double>,
    scope: CoroutineScope,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    problem: MutableState<String?>,
    st: SpeakerState,
) {
    // Muted comes from the speaker state, so the label and icon change only after a reply or poll,
    // not on the tap itself.
    val muted = st.muted
    Column(verticalArrangement = Arrangement.spacedBy(sdp(12f))) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            T(
                "Volume", Look.inter(19f, W.Bold), Look.ink,
                Modifier.alignByBaseline()
            )
            Spacer(Modifier.weight(1f))
            // Shows the local slider value truncated, so 42.9 reads 42 while dragging. A muted
            // speaker shows "Muted" in the warning colour whatever the level.
            T(
                if (muted) "Muted" else volume.value.toInt().toString(),
                Look.inter(15f, W.Semibold, tabular = true), if (muted) Look.warn else Look.ink2,
                Modifier.alignByBaseline()
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.width(26.dp)
                    .press {
                        // Sends mute with an empty body. The reply's muted flag then drives the
                        // icon and label.
                        go(scope, state, draggingVolume, volume, problem, "mute")
                    },
                contentAlignment = Alignment.Center
            ) {
                SF(
                    if (muted) "speaker.slash.fill" else "speaker.fill", 14f * s,
                    if (muted) Look.warn else Look.ink2
                )
            }
            // editing raises draggingVolume for the whole drag, so replies and polls leave volume
            // alone. change moves only the local value; only done sends a request.
            VolumeSlider(
                volume.value,
                Modifier.weight(1f),
                editing = { draggingVolume.value = it },
                change = { volume.value = it },
                done = {
                    // Snap to a whole step before sending the level.
                    volume.value = Math.round(volume.value).toDouble()
                    go(
                        scope, state, draggingVolume, volume, problem, "volume",
                        command(volume = volume.value.toInt())
                    )
                }
            )
            // The loud-speaker icon at the right end is decoration only and takes no taps.
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                SF("speaker.wave.3.fill", 14f * s, Look.ink3)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Presets send fixed levels. A preset lights only when the speaker is not muted and
            // the truncated volume equals its level: 40.7 lights Normal, while 39.9 lights
            // nothing.
            listOf("Quiet" to 20, "Normal" to 40, "Loud" to 65).forEach { (name, level) ->
                val on = !muted && volume.value.toInt() == level
                val fg = if (on) Look.onAccent else Look.ink
                Column(
                    Modifier.weight(1f)
                        .height(sdp(48f))
                        .press {
                            // Sets the local value first, so the slider and the highlight jump at
                            // once instead of after the reply.
                            volume.value = level.toDouble()
                            go(
                                scope, state, draggingVolume, volume, problem, "volume",
                                command(volume = level)
                            )
                        }
                        .background(if (on) Look.accent else Look.sunk, RoundedCornerShape(10.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
                ) {
                    T(name, Look.inter(14f, W.Semibold), fg)
                    T(
                        level.toString(), Look.inter(11.5f, W.Medium, tabular = true), fg,
                        Modifier.alpha(0.7f)
                    )
                }
            }
        }
        // Fixed text. Nothing in this panel reads or sets the adhan levels it mentions.
        T(
            "Adhan: 70 at Fajr, 65 the rest.", Look.inter(12.5f),
            Look.ink3
        )
    }
}

/** The up-next queue: a heading with a clear control, then one numbered, removable row per queued item. */
@Composable
private fun upNext(
    scope: CoroutineScope,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    st: SpeakerState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            // The count beside the heading is the number of queued items in the current state.
            heading("Up next", st.queue.size)
            Spacer(Modifier.weight(1f))
            T(
                "Clear", Look.inter(13f, W.Medium), Look.ink3,
                modifier = Modifier.press {
                    // Sends queue/clear with an empty body. The list empties when the reply
                    // replaces the state, and the panel then hides because the queue is empty.
                    go(scope, state, draggingVolume, volume, problem, "queue/clear")
                },
            )
        }
        st.queue.forEachIndexed { index, item ->
            if (index > 0) BHairline()
            // first is the main title, falling back to "Audio" when split finds none. second is an
            // optional subtitle line.
            val parts = SpeakerState.split(item)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Positions are shown from 1, while the index sent on removal is the 0-based
                // position.
                T(
                    "${index + 1}", Look.inter(13f, W.Semibold, numeric = true), Look.ink3,
                    modifier = Modifier.width(18.dp),
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T(parts.first ?: "Audio", ltr(Look.inter(15f, W.Medium)), Look.ink)
                    parts.second?.let { T(it, Look.inter(12.5f), Look.ink3) }
                }
                Box(
                    modifier = Modifier.size(28.dp).press {
                        // Removes by position: the row's place in the queue as last drawn.
                        UpNextRemoveAction(
                            index, scope, state, draggingVolume, volume, problem,
                        )
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    SF("xmark", 11f, Look.ink3)
                }
            }
        }
    }
}

@Composable
private fun playLink(
    link: MutableState<String>,
    scope: CoroutineScope,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
) {
    // Computed once per composition. Whitespace-only text counts as empty here, even though the
    // placeholder hides as soon as any character is typed.
    val empty = link.value.isBlank()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        heading("Play a link")
        Row(
            Modifier.fillMaxWidth().height(sdp(42f)).background(Look.sunk, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            SF("link", 13f, color = Look.ink3)
            Box(Modifier.weight(1f)) {
                if (link.value.isEmpty())
                    T("Paste a YouTube or audio link", Look.inter(14.5f), Look.ink3)
                // The value lives in the shared link holder, so the text survives panel moves
                // between the wide and narrow layouts.
                BasicTextField(
                    value = link.value,
                    onValueChange = { link.value = it },
                    textStyle = Look.inter(14.5f, color = Look.ink),
                    singleLine = true,
                    cursorBrush = SolidColor(Look.accent2),
                    // Enter in the field plays the link
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
                            // Enter is consumed even when the field is empty, so it never reaches
                            // other key handlers. playLinkCast then does nothing.
                            playLinkCast(empty, link, scope, state, draggingVolume, volume, problem); true
                        } else false
                    },
                )
            }
        }
        // When empty, the buttons are only dimmed and can still be pressed. Each handler checks
        // empty itself before sending.
        Row(Modifier.alpha(if (empty) 0.45f else 1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BPrimary("Play now", "play.fill", onClick = {
                playLinkCast(empty, link, scope, state, draggingVolume, volume, problem)
            })
            BQuiet("Save to sounds", "arrow.down.to.line", onClick = {
                if (!empty) {
                    val u = link.value
                    link.value = ""
                    // Saves instead of playing: the link goes to library/fetch as {"url": ...},
                    // after the field has been cleared.
                    scope.go(state, draggingVolume, volume, problem, "library/fetch", command(u))
                }
            })
        }
    }
}

/** Sends the pasted link off to be played and empties the field. */
private fun playLinkCast(
    empty: Boolean,
    link: MutableState<String>,
    scope: CoroutineScope,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
) {
    // Nothing is sent for a blank field. Otherwise the text is read before the field is cleared,
    // then posted to playlink as {"url": ...}.
    if (empty) return
    val u = link.value
    link.value = ""
    scope.go(state, draggingVolume, volume, problem, "playlink", command(u))
}

// Draws the library list of the speaker console: a heading, then one tappable row per
// collection, with an icon, its title and a subtitle. Tapping a row opens that
// collection's page.
@Composable
private fun SpeakerConsoleLibrary(
    stateDelegate: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    st: SpeakerState,
) {
    // Reads through the delegate, so each access sees the holder's current value, including inside
    // the pushed page.
    val state by stateDelegate
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        heading("Library", null)
        st.collections.forEachIndexed { i, c ->
            if (i > 0) BHairline()
            val col = c
            val isQuran = col.id.startsWith("quran")
            // Remembered per collection so the click handler is not rebuilt on every poll. The
            // lambda captures this collection as it was at that point.
            val onSelect = remember(col) {
                {
                    // Pushes a page onto PageStack. Its content reads state each time it composes,
                    // so the now-playing mark follows later polls.
                    PageStack.push("Reciter") {
                        val playingT = state?.title
                        // act forwards each page tap, as an action name and an entry, to
                        // speakerLibraryAction with this console's holders. It is remembered, so
                        // it is built once per pushed page.
                        val act: suspend (String, SpeakerState.Entry) -> Unit = remember {
                            { action, entry -> speakerLibraryAction(action, entry, stateDelegate, draggingVolume, volume, problem) }
                        }
                        CollectionPage(col, playingT ?: "", act)
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .press(onClick = onSelect)
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .background(Look.sunk, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Quran collections get a book icon; every other collection gets a bell.
                    SF(if (isQuran) "book.closed" else "bell", size = 15f, color = Look.ink2)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    T(col.title, Look.inter(15f, W.Semibold), Look.ink)
                    // Subtitle: the author when there is one, then the count, falling back to
                    // items.size when count is null, joined with a middle dot. For example, no
                    // author and three Quran items give "3 surahs".
                    val parts = listOfNotNull(
                        col.by,
                        "${col.count ?: col.items.size} ${if (isQuran) "surahs" else "recordings"}"
                    )
                    T(
                        parts.joinToString(" \u00B7 "),
                        Look.inter(12.5f),
                        Look.ink3
                    )
                }
                SF("chevron.right", size = 11f, color = Look.ink3)
            }
        }
    }
}

// Sound board panel: a header row with a show-all toggle, then the sound buttons in rows of three.
@Composable
private fun board(
  showAllSounds: MutableState<Boolean>,
  scope: CoroutineScope, state: MutableState<SpeakerState?>, draggingVolume: MutableState<Boolean>, volume: MutableState<Double>, problem: MutableState<String?>, st: SpeakerState,
) {
  // The sound board is a list of ids. Each id maps to the library item with that id, in
  // sound-board order, and ids with no matching item are dropped, so the heading count ignores
  // them too.
  val items = st.soundboard.mapNotNull { sdId -> st.library.firstOrNull { it.id == sdId } }
  // Capped at 12 until "See all" is on. The toggle itself appears only when there are more than 12
  // items.
  val shown = if (showAllSounds.value) items else items.take(12)
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
      heading("Sound board", items.size); Spacer(Modifier.weight(1f))
      if (items.size > 12) T(if (showAllSounds.value) "Show less" else "See all", Look.inter(13f, W.Medium), Look.ink3, modifier = Modifier.press { showAllSounds.value = !showAllSounds.value })
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // Rows of three: 14 items show as four full rows while capped, and as five rows with two
      // buttons in the last when all are shown.
      shown.chunked(3).forEach { row ->
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          row.forEach { item ->
            val playing = st.title == item.title && st.state == "PLAYING"
            Box(Modifier.weight(1f).height(sdp(58f)).press { boardPlayAction(item, scope, state, draggingVolume, volume, problem) }.background(if (playing) Look.accent else Look.sunk, RoundedCornerShape(12.dp)).padding(horizontal = 6.dp), contentAlignment = Alignment.Center) { T(item.title, Look.inter(13f, W.Semibold).copy(textAlign = TextAlign.Center).ltr(), if (playing) Look.onAccent else Look.ink, maxLines = 2, overflow = TextOverflow.Ellipsis) }
          }
          // Pad a short last row so its buttons keep the same width
          repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
      }
    }
  }
}

/**
 * Read by volumeSliderAt and by the knob placement. With a 300 px width and a 66 px knob, x = 33
 * maps to 0, x = 150 to 50 and x = 267 to 100.
 */
private fun volumeSliderWidth(width: MutableState<Int>): Int = width.value

/**
 * Stores the measured width in px. Until the first measure it is 1, and volumeSliderAt floors its
 * divisor at 1, so it never divides by zero or by a negative span.
 */
private fun setVolumeSliderWidth(width: MutableState<Int>, value: Int) {
    width.value = value
}

/** Maps a horizontal position on the slider to a 0–100 percent value,
 *  with the track inset by half the knob so both ends are reachable.
 *  [knob] is the knob diameter. */
private fun volumeSliderAt(width: MutableState<Int>,
                      x: Float, knob: Float): Double =
    ((x - knob / 2) / (volumeSliderWidth(width) - knob).coerceAtLeast(1f) * 100)
        .coerceIn(0f, 100f).toDouble()

// ---------------------------------------------------------------
// Media collection
// ---------------------------------------------------------------

private fun collectionSearch(search: MutableState<String>): String = search.value

/**
 * Plain setter for a search holder; the collection page itself keeps its search in a local
 * delegated var.
 */
private fun setCollectionSearch(search: MutableState<String>, value: String) {
    search.value = value
}

private fun collectionPlayed(played: MutableState<String>): String = played.value

/**
 * Plain setter for a played-id holder, used by collectionEntryAction.
 */
private fun setCollectionPlayed(played: MutableState<String>, value: String) {
    played.value = value
}

/** Marks the entry as played, then runs [act] for it in [scope]. */
private fun collectionEntryAction(entry: SpeakerState.Entry, scope: CoroutineScope,
                     played: MutableState<String>,
                     act: suspend CoroutineScope.(SpeakerState.Entry) -> Unit) {
    // Marks the entry before launching, so the mark shows without waiting. act runs with the
    // launched coroutine as its receiver.
    setCollectionPlayed(played, entry.id)
    scope.launch {
        act(entry)
    }
}

/** Sets the local volume and sends it to the speaker. */
private fun volumeControlAction(level: Int, volume: MutableState<Double>,
                       scope: CoroutineScope,
                       state: MutableState<SpeakerState?>,
                       draggingVolume: MutableState<Boolean>,
                       problem: MutableState<String?>) {
    // The local value is set first so the slider moves before the reply. The third positional
    // argument of command is volume, so the body is {"volume": level}.
    setVolume(volume, level.toDouble())
    go(scope, state, draggingVolume, volume, problem, "volume",
       command(null, null, level))
}

/** Removes the Up-Next entry at [index] from the speaker's queue. */
private fun UpNextRemoveAction(index: Int, scope: CoroutineScope,
                     state: MutableState<SpeakerState?>,
                     draggingVolume: MutableState<Boolean>,
                     volume: MutableState<Double>,
                     problem: MutableState<String?>) {
    // The fourth positional argument is index, so the body is {"index": index}.
    go(scope, state, draggingVolume, volume, problem,
       "queue/remove", command(null, null, null, index))
}

/** Plays a saved item on the speaker. */
private fun savedPlayAction(t: SpeakerState.Item, scope: CoroutineScope,
                    state: MutableState<SpeakerState?>,
                    draggingVolume: MutableState<Boolean>,
                    volume: MutableState<Double>,
                    problem: MutableState<String?>) {
    // The second positional argument is id, giving {"id": ...} posted to play-item. This is the
    // same request boardPlayAction sends.
    go(scope, state, draggingVolume, volume, problem,
       "play-item", command(null, t.id))
}

/** Adds a saved item to the speaker's queue. */
private fun savedQueueAddAction(t: SpeakerState.Item, scope: CoroutineScope,
                    state: MutableState<SpeakerState?>,
                    draggingVolume: MutableState<Boolean>,
                    volume: MutableState<Double>,
                    problem: MutableState<String?>) {
    // Same id body as playing, but sent to queue/add.
    go(scope, state, draggingVolume, volume, problem,
       "queue/add", command(null, t.id))
}

/** Plays an item from the board on the speaker. */
private fun boardPlayAction(t: SpeakerState.Item, scope: CoroutineScope,
                    state: MutableState<SpeakerState?>,
                    draggingVolume: MutableState<Boolean>,
                    volume: MutableState<Double>,
                    problem: MutableState<String?>) {
    // Identical request to savedPlayAction. The board and the saved list play items the same way.
    go(scope, state, draggingVolume, volume, problem,
       "play-item", command(null, t.id))
}

/** Reads the speakers' state. On a failure the last good state stays on screen with the problem
 *  under it; the slider keeps where the user is holding it. */
internal suspend fun load(
    state: MutableState<SpeakerState?>,
    problem: MutableState<String?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
) {
    try {
        // A null from read is thrown so it takes the failure branch. Only HttpError messages are
        // shown as they are; any other failure gets the fixed text.
        val fresh = SpeakerState.read(AgentsApi.get("speakers/state")) ?: throw IllegalStateException()
        state.value = fresh
        problem.value = null
        // A reply without a volume keeps the current slider value. During a drag the reply's level
        // is ignored.
        if (!draggingVolume.value) volume.value = fresh.volume ?: volume.value
    } catch (e: Exception) {
        problem.value = (e as? HttpError)?.message ?: "Can't reach the speakers right now."
    }
}

/** Sends one action to the speakers; their answer is the new state. */
internal suspend fun speakerConsoleSend(
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    action: String,
    body: JsonObject = command(),
) {
    try {
        // The reply is read as the full state, so no extra load is needed after an action.
        val fresh = SpeakerState.read(AgentsApi.request("POST", "speakers/$action", body)) ?: throw IllegalStateException()
        state.value = fresh
        if (!draggingVolume.value) volume.value = fresh.volume ?: volume.value
        problem.value = null
    } catch (e: Exception) {
        // A failed action leaves state and volume unchanged and sets only the message.
        problem.value = (e as? HttpError)?.message ?: "The speakers did not take that."
    }
}

/** [speakerConsoleSend] without waiting; it is cancelled if the console leaves first. */
internal fun go(
    scope: CoroutineScope,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    action: String,
    body: JsonObject = command(),
) {
    // Launched so that click handlers can call it without suspending. Requests are not ordered
    // against each other or the poll, so the reply that arrives last sets the state.
    scope.launch { speakerConsoleSend(state, draggingVolume, volume, problem, action, body) }
}

/**
 * The JVM name differs because this extension and go(scope, …) would compile to the same JVM
 * signature. It lets callers write scope.go(...).
 */
@JvmName("goIn")
internal fun CoroutineScope.go(
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    action: String,
    body: JsonObject = command(),
) = go(this, state, draggingVolume, volume, problem, action, body)

private fun setVolume(volume: MutableState<Double>, d: Double) {
    volume.value = d
}

/** Text that always runs left to right, whatever the words' own direction. */
internal fun TextStyle.ltr(): TextStyle = copy(textDirection = TextDirection.Ltr)

/**
 * The JVM name differs because TextStyle.ltr() compiles to the same signature as this function.
 */
@JvmName("ltrOf")
internal fun ltr(style: TextStyle): TextStyle = style.ltr()

/** A device's short name: its label, else its name. */
internal fun SpeakerState.Device.short_(): String = label ?: name

/** The volume slider: a track with a knob, 0 to 100. [editing] tells when a drag starts and ends,
 *  [change] follows the knob, [done] runs on release. */
@Composable
private fun VolumeSlider(
    value: Double,
    modifier: Modifier,
    editing: (Boolean) -> Unit,
    change: (Double) -> Unit,
    done: () -> Unit,
) {
    // Measured track width in px; it stays 1 until the first layout.
    val width = remember { mutableStateOf(1) }
    // Knob diameter in px. It is used both to map touches and to place the knob, so the two agree.
    val knob = with(LocalDensity.current) { 22.dp.toPx() }
    Box(
        modifier.height(28.dp).onSizeChanged { setVolumeSliderWidth(width, it.width) }
            .pointerInput(Unit) {
                // A drag start jumps the knob to the touch point. Drag end and drag cancel both
                // drop editing and call done, so an interrupted drag still sends its last
                // position. A tap (the second pointerInput) sets the level and sends at once,
                // without raising editing.
                detectHorizontalDragGestures(
                    onDragStart = { editing(true); change(volumeSliderAt(width, it.x, knob)) },
                    onDragEnd = { editing(false); done() },
                    onDragCancel = { editing(false); done() },
                ) { c, _ -> change(volumeSliderAt(width, c.position.x, knob)) }
            }
            .pointerInput(Unit) { detectTapGestures { change(volumeSliderAt(width, it.x, knob)); done() } },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The grey track spans the full width; the accent fill is drawn over it from the left.
        Box(Modifier.fillMaxWidth().height(4.dp).background(Look.sunk, CircleShape))
        // Fill fraction: a value of 65 gives 0.65 of the track, clamped to 0..1.
        val f = (value / 100.0).coerceIn(0.0, 1.0).toFloat()
        Box(Modifier.fillMaxWidth(f).height(4.dp).background(Look.accent, CircleShape))
        // The knob's left edge travels over width minus knob, the inverse of volumeSliderAt. At
        // 100 it sits flush with the right end; at 0, with the left end.
        val left = with(LocalDensity.current) { ((volumeSliderWidth(width) - knob) * f).toDp() }
        Box(Modifier.offset(x = left).size(22.dp).background(Look.paper, CircleShape).border(1.dp, Look.rule, CircleShape))
    }
}

/** The saved items: each plays at once, or joins the queue. */
@Composable
private fun saved(
    scope: CoroutineScope,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
    st: SpeakerState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        heading("Saved", st.library.size)
        // Tapping a title plays that item at once; the side button adds it to the queue. Titles
        // are cut to one line and always run left to right.
        st.library.forEach { t ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                T(t.title, Look.inter(14f, W.Medium).ltr(), Look.ink, Modifier.weight(1f).press { savedPlayAction(t, scope, state, draggingVolume, volume, problem) }, maxLines = 1)
                Box(Modifier.size(28.dp).press { savedQueueAddAction(t, scope, state, draggingVolume, volume, problem) }, contentAlignment = Alignment.Center) {
                    SF("text.append", 12f, Look.ink3)
                }
            }
        }
    }
}
