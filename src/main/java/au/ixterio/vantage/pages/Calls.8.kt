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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.s
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/* Call reader */

@Composable
fun CallReader(b: Business, id: String, changed: () -> Unit) {
    val call = remember { mutableStateOf<Call?>(null) }
    val fetching = remember { mutableStateOf(false) }
    val noRecording = remember { mutableStateOf(false) }
    val player = remember { RecordingPlayer() }
    val scope = rememberCoroutineScope()
    // Releases the player when the id changes or the page leaves composition.
    DisposableEffect(id) { onDispose { player.dispose() } }
    // Stays null until the fetch returns, which shows "Opening…" meanwhile.
    LaunchedEffect(id) { call.value = Phone.one(b, id) }
    // Drives the scrubber: poll the player's position every 200 ms.
    // While you drag, the handle follows your finger instead of the clock.
    val position = remember { mutableStateOf(0.0) }
    val scrubbing = remember { mutableStateOf(false) }
    // Keyed on player.loaded, so the poll restarts when audio loads or unloads. While scrubbing,
    // the drag owns position and the poll leaves it alone, so the handle doesn't jump back to the
    // clock.
    LaunchedEffect(player.loaded) {
        while (isActive) {
            if (!scrubbing.value) position.value = player.position
            delay(200)
        }
    }
    Column(Modifier.fillMaxSize()) {
      Box(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        // This return leaves only the scrolling box, so the playback bar below is still composed
        // while the call loads.
        val c = call.value ?: run {
            T("Opening…", Look.inter(13f), Look.ink3, Modifier.padding(40.dp))
            return@Box
        }
        Column(
            Modifier.widthIn(max = sdp(720f)).padding(sdp(28f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f))
        ) {

            Column(verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
                // A real title when we have one, else what the caller wanted.
                T(c.title ?: c.wanted, Look.inter(22f, W.Bold, -0.4f), Look.ink)
                // The caller's number joins the line only when we have their name.
                T(
                    listOfNotNull(
                        c.who,
                        c.from?.takeIf { c.callerName != null }?.let { spoken(it) },
                        Phone.`when`(c.at),
                        Phone.length(c.seconds)
                    ).joinToString(" · "),
                    Look.inter(13f), Look.ink3
                )
            }

            // An outgoing call can open with an explanation of why it called.
            if (c.outgoing) c.reason?.let { T("Why it called: $it", Look.inter(13f), Look.ink3) }


            c.summary?.let {
                T(it, Look.inter(15f), Look.ink)
            }

            // Messages first, then bookings.
            for (m in c.messages) {
                Block(
                    title = "${if (m.urgent) "Urgent message" else "Message"}${m.tag}",
                    icon = if (m.followedUp == true) "checkmark" else "text.alignleft"
                ) {
                    T(m.message, Look.inter(14.5f), Look.ink)
                    val ss = listOfNotNull(m.name, m.number?.let { "call back on ${spoken(it)}" }).joinToString(", ")
                    T(ss, Look.inter(12.5f), Look.ink3)
                }
            }

            // A requested slot sits pencilled in until the owner confirms it.
            for (bk in c.bookings) {
                // Any status other than "confirmed" or "requested" reads as declined.
                Block(
                    title = when (bk.status) {
                        "confirmed" -> "Booked"
                        "requested" -> "Pencilled in, waiting for you"
                        else -> "Declined"
                    },
                    icon = "calendar"
                ) {
                    T(Phone.slot(bk.at), Look.inter(14.5f, W.Semibold), Look.ink)
                    // Empty pieces are dropped so no stray separators appear.
                    val ss = listOfNotNull(bk.name, bk.reason, bk.number?.let { spoken(it) })
                        .filter { it.isNotEmpty() }
                        .joinToString(" · ")
                    T(ss, Look.inter(12.5f), Look.ink3)

                    // Confirm and Decline appear only on a pending slot; they change status here
                    // but don't contact the caller.
                    if (bk.status == "requested") {
                        Row(
                            Modifier.padding(top = sdp(4f)),
                            horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                            verticalAlignment = Alignment.Top
                        ) {
                            PageButton("Confirm", "checkmark", primary = true) {
                                scope.launch { confirmBooking(b, bk, id, call) }
                            }
                            PageButton("Decline") {
                                scope.launch { declineBooking(b, bk, id, call) }
                            }
                        }
                        T("Confirming marks it booked here. Let them know by phone or text.", Look.inter(12f), Look.ink3)
                    }
                }
            }


            // Actions for the call: play it, call back, mark it done.
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                // Once audio loads this button goes away and the playback bar takes over.
                if (!player.loaded)
                    PageButton(
                        label = if (fetching.value) "Getting the recording…"
                        else if (noRecording.value) "No recording" else "Play the call",
                        icon = "play.fill", primary = false,
                        action = { scope.launch { startPlayback(scope, fetching, noRecording, player, b, id) } }
                    )
                // Calling back needs the caller's number, so there is no button without it.
                if (c.from != null)
                    PageButton("Assistant calls back", icon = "phone.arrow.up.right") {
                        PageStack.push("Call") {
                            // When the call-back page finishes, it pops itself and tells the
                            // caller of this page that something changed.
                            AskToCallPage(b, c.from, c.callerName, "Call back about: ${c.title ?: c.wanted}.",
                                { PageStack.back(); changed() })
                        }
                    }
                // The same button marks the call done or not done.
                PageButton(
                    label = if (c.handled) "Mark as not done" else "Done",
                    icon = if (c.handled) "arrow.clockwise" else "checkmark",
                    primary = false,
                    action = { scope.launch { markHandled(b, c, id, changed, call) } }
                )
            }

            // What was said, line by line.
            if (!c.transcript.isNullOrEmpty()) {
                // Non-null here because of the isNullOrEmpty check above.
                val lines = c.transcript!!
                Column(Modifier.padding(top = sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                    // The click hint appears only if at least one line carries a time.
                    T(
                        if (lines.any { it.sec != null }) "What was said · click a line to play from there"
                        else "What was said",
                        Look.inter(12.5f, W.Semibold), Look.ink3
                    )
                    lines.forEachIndexed { i, ln ->
                        val now = player.loaded && current(lines, i, position.value)
                        // Untimed lines, and every line once the recording is known to be missing,
                        // don't respond to clicks.
                        Row(
                            Modifier.fillMaxWidth()
                                // Click any line and the recording jumps there and plays on.
                                .background(if (now) Look.paper else Color.Transparent, RoundedCornerShape(6.dp))
                                .press(ln.sec != null && !noRecording.value) {
                                    ln.sec?.let { t ->
                                        scope.launch {
                                            seekAndPlay(
                                                t,
                                                player, b, id, fetching, noRecording
                                            )
                                        }
                                    }
                                }
                                .padding(horizontal = sdp(6f), vertical = sdp(3f)),
                            horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Any speaker other than "agent" is shown as the caller.
                            T(if (ln.who == "agent") "Assistant" else "Caller",
                                Look.inter(12.5f, W.Semibold),
                                if (ln.who == "agent") Look.ink3 else Look.ink2,
                                Modifier.width(sdp(70f)))
                            T(ln.said, Look.inter(14f, if (now) W.Semibold else W.Regular),
                                Look.ink, Modifier.weight(1f))
                            ln.sec?.let { T(Phone.clock(it), Look.inter(11.5f, mono = true), Look.ink3) }
                        }
                    }
                }
            }

        }
      }
      // The playback bar, pinned at the foot of the page while audio is loaded.
      if (player.loaded) {
          // The bar depends only on the player, so the call can still be null here; the scrubber
          // then gets no marks.
          val c = call.value
        BHairline()
        // The bar matches the content column: 720 plus 28 of padding on each side, giving 776
        // scaled units.
        Row(
            Modifier.widthIn(max = (720f * s + 56f * s).dp).padding(horizontal = sdp(28f), vertical = sdp(12f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Play and pause share one button.
            Box(
                Modifier.size(sdp(32f)).background(Look.ink, CircleShape)
                    .press { scope.launch { playRecording(player, b, id, fetching, noRecording) } },
                contentAlignment = Alignment.Center
            ) {
                // The icon follows the player's state, so it flips once playback actually starts
                // or stops.
                SF(if (player.playing) "pause.fill" else "play.fill", 13f * s, Look.sheet)
            }
            // Step 10 seconds either way, without dragging.
            Box(Modifier.press { scope.launch { skipBack(player, b, id, fetching, noRecording) } }) {
                T("−10", Look.inter(12f, W.Semibold), Look.ink2)
            }
            T(Phone.clock(position.value), Look.inter(12f, W.Medium, mono = true), Look.ink2, Modifier.width(sdp(38f)))
            // Drag and the clock follows.
            Box(Modifier.weight(1f)) {
                // onChanged moves the clock while dragging; onScrub passes the dragging flag so
                // the poll stays off until release.
                CallScrubber(
                    position = position.value,
                    duration = player.duration,
                    marks = c?.transcript?.mapNotNull { it.sec } ?: emptyList(),
                    onChanged = { position.value = it },
                    onScrub = { dragging -> scope.launch { scrubTo(scope, scrubbing, position, player, b, id, fetching, noRecording, dragging) } }
                )
            }
            T(Phone.clock(player.duration), Look.inter(12f, W.Medium, mono = true), Look.ink3, Modifier.width(sdp(38f)))
            Box(Modifier.press { scope.launch { skipForward(player, b, id, fetching, noRecording) } }) {
                T("+10", Look.inter(12f, W.Semibold), Look.ink2)
            }

        }
      }
    }
}

/* Player */

// The transcript line the recording is on right now, so we can show it.
private fun current(lines: List<Line>, i: Int, now: Double): Boolean {
    // Lines with no time never highlight; a timed line stays current from its own time until the
    // next timed line, skipping untimed ones. With times 0, none and 12.5, the first line is
    // current from 0 up to 12.5, and the middle line never is.
    val sec = lines[i].sec ?: return false
    // With no later timed line, the last timed line stays current to the end of the recording.
    val next = lines.drop(i + 1).firstNotNullOfOrNull { it.sec } ?: Double.MAX_VALUE
    return now >= sec && now < next
}
