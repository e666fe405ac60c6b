/*
 * Shows a cloud business's calls as a list beside a detail pane, both fed by one CloudCalls store
 * that is remembered per business id and kept running by a LaunchedEffect while the page is shown.
 * The open call is held only as an id and is looked up again in the store's live-then-ended list
 * on every recomposition, so a changed call shows its new state and one that leaves both lists
 * closes the pane. The pane keeps its per-call flags in state keyed to the call id and launches
 * playback and handled-toggling on its own coroutine scope. playFrom does the fetch, decode, seek
 * and play for a recording, reporting back through those flags.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.CloudCall
import au.ixterio.vantage.net.CloudCalls
import au.ixterio.vantage.shell.agoText
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A cloud business's calls, from the account's shared ledger: the calls on now, then the ended
 * ones, newest first. A call opens beside the list with its summary, what was said, its order and
 * its recording, and can be marked handled.
 */
@Composable
fun CloudCallsPage(b: Business) {
    // Keyed to b.id, so switching business builds a new store; the LaunchedEffect is keyed to the
    // store, so the old run is cancelled and a new one starts.
    val store = remember(b.id) { CloudCalls.of(b) }
    // The change feed is pulled for as long as the page is shown.
    LaunchedEffect(store) { store.run() }
    // Reset to nothing open when the business changes, so an id from one business is never looked
    // up in another's calls.
    var openId by remember(b.id) { mutableStateOf<String?>(null) }
    val calls = store.live + store.ended
    // Null when nothing is open or when the opened call is in neither list any more; the pane then
    // falls back to the prompt.
    val open = calls.firstOrNull { it.id == openId }
    Column(Modifier.fillMaxSize().padding(top = 32.dp, end = sdp(24f)), verticalArrangement = Arrangement.Top) {
        PageHeader(b.name, "Calls")
        PageSentence(callsSentence(store), modifier = Modifier.padding(top = sdp(10f)))
        Row(
            Modifier.padding(top = sdp(20f), bottom = sdp(24f)).fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(sdp(16f)),
        ) {
            Column(
                Modifier.width(sdp(380f)).fillMaxHeight().bSurface(16f).verticalScroll(rememberScrollState())
                    .padding(sdp(8f)),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Only said once the store has loaded, so an empty list during the first fetch
                // shows nothing rather than a false "No calls yet."
                if (store.loaded && calls.isEmpty()) {
                    T("No calls yet.", Look.inter(14f), Look.ink3, Modifier.padding(sdp(14f)))
                }
                // Tapping a row only sets openId; the row whose call is open is drawn highlighted.
                for (c in calls) CloudCallRow(store, c, c.id == openId) { openId = c.id }
            }
            Box(Modifier.weight(1f).fillMaxHeight().bSurface(16f)) {
                if (open != null) {
                    // One player per call; the detail closes it when another call opens.
                    val player = remember(open.id) { RecordingPlayer() }
                    // The detail is given a way to close the call, which clears openId and brings
                    // back the prompt.
                    CloudCallDetail(store, player, open) { openId = null }
                    CloudCallPane(store, player, open)
                } else {
                    T("Pick a call to see what was said.", Look.inter(14f), Look.ink3, Modifier.align(Alignment.Center))
                }
            }
        }
    }
}

/** "2 calls on now. 5 ended, 1 not handled yet." */
private fun callsSentence(store: CloudCalls): String {
    // A store problem replaces the whole sentence, and before loading only a waiting line is
    // shown.
    store.problem?.let { return it }
    if (!store.loaded) return "Looking for calls."
    val live = store.live.size
    val ended = store.ended
    val open = ended.count { !it.handled }
    val now = if (live == 0) "No calls on now." else "$live call${if (live == 1) "" else "s"} on now."
    // With 2 live and 5 ended, 1 of them unhandled, this reads "2 calls on now. 5 ended, 1 not
    // handled yet."; with none live and all handled, "No calls on now. 5 ended."
    return "$now ${ended.size} ended" + if (open > 0) ", $open not handled yet." else "."
}

/**
 * One row of the list: a status dot, then who and the title, then "Now" or how long ago.
 */
@Composable
private fun CloudCallRow(store: CloudCalls, c: CloudCall, on: Boolean, open: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(if (on) Look.rule else Look.sheet, RoundedCornerShape(10.dp))
            .press(onClick = open).padding(horizontal = sdp(12f), vertical = sdp(10f)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot takes the live colour while the call is on, a faint colour once it is handled,
        // and the accent while it still needs handling.
        Box(
            Modifier.size(8.dp).background(
                if (c.live) Look.live else if (c.handled) Look.rule2 else Look.accent, CircleShape,
            ),
        )
        Column(Modifier.weight(1f)) {
            T(store.who(c), Look.inter(14f, W.Semibold), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Without a title, a live call reads "On the line now" and an ended one just "Call".
            T(
                c.title ?: if (c.live) "On the line now" else "Call",
                Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        T(if (c.live) "Now" else agoText(c.at.toDouble()), Look.inter(12f), Look.ink3)
    }
}

/** The open call: who and when, its summary and order, the recording, and what was said. */
@Composable
private fun CloudCallPane(store: CloudCalls, player: RecordingPlayer, call: CloudCall) {
    val scope = rememberCoroutineScope()
    // Each flag is keyed to call.id, so opening another call starts with nothing busy, loading or
    // reported, and the playhead at 0.
    val busy = remember(call.id) { mutableStateOf(false) }
    val problem = remember(call.id) { mutableStateOf<String?>(null) }
    val loading = remember(call.id) { mutableStateOf(false) }
    val onItsWay = remember(call.id) { mutableStateOf(false) }
    val noRecording = remember(call.id) { mutableStateOf(false) }
    val position = remember(call.id) { mutableStateOf(0.0) }
    // Follows the playhead while the recording plays.
    LaunchedEffect(player, player.playing) {
        // Polls every 200 ms; the effect restarts whenever playing flips, so the loop ends when
        // playback stops and the last position stays shown.
        while (player.playing) { position.value = player.position; delay(200) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(sdp(24f)),
        verticalArrangement = Arrangement.spacedBy(sdp(14f)),
    ) {
        T(store.who(call), Look.inter(26f, W.Black, -0.6f), Look.ink)
        // A call 125 seconds long reads "2m 05s"; the length and the transfer note are left out
        // when absent, and the parts are joined with " · ".
        T(
            listOfNotNull(
                if (call.live) "On now" else agoText(call.at.toDouble()),
                call.seconds?.let { "${(it / 60).toInt()}m ${"%02d".format((it % 60).toInt())}s" },
                if (call.transferred) "Passed to you" else null,
            ).joinToString(" · "),
            Look.inter(13f), Look.ink3,
        )
        call.summary?.let { T(it, Look.inter(15f), Look.ink2) }
        call.order?.let { o ->
            Column(
                Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(12.dp)).padding(sdp(14f)),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The trim drops the trailing space when there is no order number, so the heading
                // reads just "Order".
                T("Order ${o.number ?: ""}".trim(), Look.inter(13f, W.Semibold), Look.ink)
                for (l in o.lines) {
                    // Quantity is shown as a whole number: 2.0 of "Cheese" with notes "no onion"
                    // reads "2 × Cheese (no onion)".
                    T("${l.qty.toInt()} × ${l.name}" + (l.notes?.let { " ($it)" } ?: ""), Look.inter(13f), Look.ink2)
                }
                // A sum of 12.5 shows as "Total $12.50".
                T("Total ${"$%.2f".format(o.sum)}", Look.inter(13f, W.Semibold), Look.ink)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
            // Only offered when the call has a recording; it is disabled while fetching, and
            // togglePlayback gets the per-call flags to report into.
            if (call.recording != null) {
                Row(
                    Modifier.press(!loading.value, onClick = {
                        scope.launch { togglePlayback(player, store, call, loading, onItsWay, noRecording, position) }
                    }).height(sdp(36f)).background(Look.rule, RoundedCornerShape(18.dp)).padding(horizontal = sdp(14f)),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SF(if (player.playing) "pause.fill" else "play.fill", 12f, Look.ink)
                    T(
                        if (loading.value) "Fetching" else if (player.playing) "Pause"
                        else "Play  ${"%d:%02d".format(position.value.toInt() / 60, position.value.toInt() % 60)}",
                        Look.inter(13f, W.Semibold), Look.ink,
                    )
                }
            }
            // Handling is only offered once the call has ended.
            if (!call.live) {
                Row(
                    Modifier.press(!busy.value, onClick = {
                        scope.launch { toggleHandled(store, call, busy, problem) }
                    }).height(sdp(36f)).background(Look.rule, RoundedCornerShape(18.dp)).padding(horizontal = sdp(14f)),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SF(if (call.handled) "checkmark.circle.fill" else "circle", 12f, if (call.handled) Look.good else Look.ink)
                    T(if (call.handled) "Handled" else "Mark handled", Look.inter(13f, W.Semibold), Look.ink)
                }
            }
        }
        if (onItsWay.value) T("The recording is on its way. Try again in a minute.", Look.inter(12.5f), Look.ink3)
        if (noRecording.value) T("There's no recording of this call.", Look.inter(12.5f), Look.ink3)
        problem.value?.let { T(it, Look.inter(12.5f, W.Medium), Look.bad) }
        if (call.transcript.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                for (l in call.transcript) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Any speaker other than "caller" is labelled Agent.
                        T(if (l.who == "caller") "Caller" else "Agent", Look.inter(12.5f, W.Semibold), Look.ink3, Modifier.width(sdp(56f)))
                        T(l.said, Look.inter(14f), Look.ink, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Plays a cloud call's recording from [t]: fetched and decoded on first use, then the playhead is
 * moved to [t]. [wasPlaying] false only moves the playhead. A recording the cloud is still making
 * sets [onItsWay]; none at all sets [noRecording].
 */
internal suspend fun playFrom(
    player: RecordingPlayer,
    store: CloudCalls,
    call: CloudCall,
    loading: MutableState<Boolean>,
    onItsWay: MutableState<Boolean>,
    noRecording: MutableState<Boolean>,
    position: MutableState<Double>,
    t: Double,
    wasPlaying: Boolean = true,
) {
    // Fetching happens only while the player has nothing loaded; after that, calls go straight to
    // seeking.
    if (!player.loaded) {
        loading.value = true
        // A leftover "on its way" note is cleared before fetching again, and loading is reset in
        // finally however the fetch ends.
        onItsWay.value = false
        val bytes = try {
            store.recordingBytes(call.id)
        } catch (e: CloudCalls.OnItsWay) {
            onItsWay.value = true
            null
        } finally {
            loading.value = false
        }
        if (bytes == null) {
            // A null result without OnItsWay means there is no recording; after OnItsWay the
            // on-its-way note is shown instead.
            if (!onItsWay.value) noRecording.value = true
            return
        }
        // Decoding runs on the IO dispatcher, and a load that returns false is reported as no
        // recording.
        if (!withContext(Dispatchers.IO) { player.load(bytes) }) { noRecording.value = true; return }
    }
    player.seek(t)
    // The shown position is set to t at once, since the polling loop only updates it while
    // playing.
    position.value = t
    // With wasPlaying false the recording is loaded and moved but left paused.
    if (wasPlaying) player.play()
}
