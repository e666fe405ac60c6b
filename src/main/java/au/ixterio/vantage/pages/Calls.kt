/*
 * Builds the Calls screen for one business: a header with phone credit, a voice-plan ring and a
 * top-up button, a one-line status sentence, and a two-pane area. In that area CallsPane polls the
 * call listing every 4 seconds and shows either a live call or a CallReader for the selected past
 * call. CallsPane shares a `round` counter with its child pages and with `decide`; any bump
 * restarts the listing poll and remounts the reader, so it reloads after every change. CallReader
 * drives a RecordingPlayer, polls its position every 200 ms, and hands that position to
 * CallScrubber, which takes over the position while the user drags. AskToCallPage matches typed
 * text against known contacts, then posts an outbound call request and closes only on success.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.CloudCall
import au.ixterio.vantage.net.CloudCalls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.awt.Desktop
import java.net.URI
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import au.ixterio.vantage.theme.W
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.press
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import au.ixterio.vantage.ui.Motion
import kotlin.math.max
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import au.ixterio.vantage.ui.rememberHover
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import au.ixterio.vantage.ui.SetRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.ui.SetGroup
import au.ixterio.vantage.ui.SetHead

/** Formats an Australian E.164 number (+61…) in local digit groups. */
fun spoken(e164: String): String {
    // Only Australian numbers are regrouped; any other string, including a local one that already
    // starts with 0, comes back unchanged, so calling this twice gives the same result.
    if (!e164.startsWith("+61")) return e164
    // Swaps the country code for a trunk zero, e.g. "+61412345678" becomes "0412345678".
    val d = "0" + e164.drop(3)
    return when {
        // Mobile numbers are grouped 4-3-3, e.g. "0412345678" becomes "0412 345 678".
        d.startsWith("04") && d.length == 10 -> "${d.take(4)} ${d.drop(4).take(3)} ${d.takeLast(3)}"
        // Other 10-digit numbers are grouped 2-4-4, e.g. "0298765432" becomes "02 9876 5432"; any
        // other length keeps the zero-prefixed digits with no spaces.
        d.length == 10 -> "${d.take(2)} ${d.drop(2).take(4)} ${d.takeLast(4)}"
        else -> d
    }
}

private val AU = Locale.ENGLISH

@Composable
fun CallsPage(b: Business) {
    // Page-level copies that feed only the header and the sentence; CallsPane loads and polls its
    // own listing separately.
    var listing by remember { mutableStateOf<PhoneListing?>(null) }
    var credit by remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on the business id, so switching business refetches. The listing loads first and the
    // credit after it. Neither is polled here, so the sentence reflects the listing as it was when
    // the page opened.
    LaunchedEffect(b.id) {
        listing = Phone.listing(b)
        credit = Phone.credit(b)
    }
    Column(Modifier.fillMaxSize().padding(top = 32.dp), verticalArrangement = Arrangement.Top) {
        // Header with phone credit, voice-plan usage and top-up.
        Box(Modifier.padding(end = sdp(24f))) {
            PageHeader(b.name, "Calls") {
            // Either object may be missing; each header item below renders only when the values it
            // needs are present.
            val tw = credit.o("twilio")
            val vc = credit.o("voice")
            tw?.let {
                // A missing currency counts as USD and shows as "US$". Other codes are followed by
                // a space, e.g. AUD with balance 12.5 gives "Phone credit AUD 12.50". A missing
                // balance shows as 0.00.
                val cur = it.str("currency") ?: "USD"
                T(
                    "Phone credit ${if (cur == "USD") "US$" else "$cur "}${"%.2f".format(it.dbl("balance") ?: 0.0)}",
                    Look.inter(13f, tabular = true),
                    if (it.bool("low") == true) Look.warn else Look.ink3
                )
            }
            // Voice plan usage as a ring (used / limit).
            val vUsed = vc.dbl("used"); val vLimit = vc.dbl("limit")
            // Requiring a positive limit avoids dividing by zero; e.g. used 45 with limit 60
            // passes 0.75, and the ring reads 75%.
            if (vUsed != null && vLimit != null && vLimit > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.CenterVertically) {
                    UsageRing(used = vUsed / vLimit, low = vc.bool("low") == true, size = 30f)
                    T("voice plan", Look.inter(13f), if (vc.bool("low") == true) Look.warn else Look.ink3)
                }
            }
            // The button appears only when a top-up URL is present. remember(url) keeps one lambda
            // per URL. runCatching swallows failures from opening the browser, such as a platform
            // without Desktop support or a malformed URI.
            tw?.str("topUp")?.let { url ->
                PageButton("Top up", "plus", action = remember(url) {
                    { runCatching { Desktop.getDesktop().browse(URI(url)) } }
                })
            }
            // This back callback only pops the stack. Unlike the pane's own settings link, it does
            // not bump a reload counter.
            PageButton("Phone settings", "gearshape") { PageStack.push("Calls") { PhoneSettingsPage(b) { PageStack.back() } } }
        }
        }
        PageSentence(sentence(listing), modifier = Modifier.padding(top = sdp(10f)))

        BoxWithConstraints(
            Modifier.padding(top = sdp(20f), end = sdp(24f), bottom = sdp(24f)).fillMaxSize()
        ) {
            // The list width is 36% of the available width, clamped between 320 and 470 (each
            // times s). With s at 1: a width of 1000 gives 360, 800 gives 288 raised to 320, and
            // 1500 gives 540 cut to 470.
            val w = maxWidth.value
            Box(bSurface(Modifier.fillMaxSize(), 16f).clip(RoundedCornerShape(16.dp))) {
                // The Row supplies the RowScope that CallsPane needs as an extension receiver for
                // its weight modifiers.
                Row {
                    CallsPane(
                        b,
                        minOf(maxOf(w * 0.36f, 320f * s), 470f * s)
                    )
                }
            }
        }
    }
}

// One sentence on what needs attention: calls that need a reply and people waiting to be called.
private fun sentence(l: PhoneListing?): String = when {
    // A null listing means the first fetch has not returned yet.
    l == null -> "Asking the box."
    !l.connected -> "No phone line yet. Connect one in Settings, Connected tools, Phone."
    else -> {
        // Counts only planned calls in the "waiting" state; queued, calling and failed entries are
        // not counted in the sentence.
        val ask = l.queue.count { it.status == "waiting" } // waiting: needs an OK before calling.
        val calls = l.calls.count { it.needs }
        when {
            calls == 0 && ask == 0 -> "Nothing needs you."
            ask == 0 -> if (calls == 1) "One call needs you." else "$calls calls need you."
            calls == 0 -> if (ask == 1) "One person to call, waiting for your OK." else "$ask people to call, waiting for your OK."
            else -> "$calls call${if (calls == 1) "" else "s"} need${if (calls == 1) "s" else ""} you, and $ask to call."
        }
    }
}


/** The used share as a ring, tinted warn when low, with the percentage in the middle. */
@Composable
fun UsageRing(used: Double, low: Boolean, size: Float = 40f) {
    // The ring's side in dp is the requested size times s.
    val ring = size * s
    // Clamped so an overrun still draws a full circle and reads 100%, e.g. 1.3 becomes 1.0, and a
    // negative share reads 0%.
    val arc = used.coerceIn(0.0, 1.0)
    val tint = if (low) Look.warn else Look.ink
    val track = Look.rule
    Box(Modifier.size(ring.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is 12% of the canvas width. The radius and the arc bounds are inset by
            // half a stroke so the stroke stays inside the box.
            val stroke = this.size.width * 0.12f
            drawCircle(track, radius = (this.size.width - stroke) / 2, style = Stroke(width = stroke))
            // Starting at -90 degrees puts the start of the arc at twelve o'clock; it then sweeps
            // clockwise by the used share of 360 degrees.
            drawArc(
                tint, startAngle = -90f, sweepAngle = (360 * arc).toFloat(), useCenter = false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
        // The font size works out to size × 0.28 because ring already carries the s factor, e.g.
        // size 30 gives 8.4. A share of 0.756 rounds to "76%".
        T("${Math.round(arc * 100)}%", Look.inter(ring * 0.28f / s, W.Semibold, tabular = true), tint)
    }
}

/**
 * Calls list on the left (live calls, planned calls by status, past calls) and the
 * selected live call or call reader on the right. The listing is refreshed every 4 seconds.
 */
@Composable
internal fun RowScope.CallsPane(b: Business, listWidth: Float, back: (() -> Unit)? = null) {
    // This pane keeps its own listing state, independent of the copy held by CallsPage.
    var listing by remember { mutableStateOf<PhoneListing?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // If the VANTAGE_CALL_OPEN environment variable is set, its value opens that call in the
    // reader on first display; otherwise nothing is open.
    var openId by remember { mutableStateOf(System.getenv("VANTAGE_CALL_OPEN")) }
    // When set, the live call takes precedence over openId in the right pane.
    var liveId by remember { mutableStateOf<String?>(null) }
    // The MutableState object itself is kept so `decide` can bump it from a coroutine outside
    // composition; `round` is the delegated view used here.
    val roundState = remember { mutableStateOf(0) }; var round by roundState
    val scope = rememberCoroutineScope()
    // Each bump of round cancels the running poll and starts again with an immediate fetch. That
    // first fetch assigns even a null result, while later polls keep the previous listing when a
    // fetch returns null.
    LaunchedEffect(round) {
        listing = Phone.listing(b); loaded = true
        // Runs every 4 seconds until the effect is cancelled by a round change or by leaving
        // composition.
        while (isActive) { delay(4000); Phone.listing(b)?.let { listing = it } }
    }
    val l = listing
    Column(Modifier.width(listWidth.dp).fillMaxHeight()) {
        Column(Modifier.padding(start = sdp(16f), top = sdp(14f), end = sdp(16f), bottom = sdp(10f)), verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
            // The back row shows only when the pane is embedded elsewhere with a back callback.
            if (back != null) Row(Modifier.press { back() }.padding(bottom = sdp(4f)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                SF("chevron.left", 13f * s, Look.ink3); T("Email", Look.inter(13f, W.Medium), Look.ink3)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("Calls", Look.inter(17f, W.Black), Look.ink, Modifier.weight(1f))
                // Hidden until the listing says the line is connected; a null listing counts as
                // not connected. Finishing the ask page pops it and bumps round, so the queue
                // refetches at once.
                if (l?.connected == true) Row(Modifier.press {
                    PageStack.push("Calls") { AskToCallPage(b) { PageStack.back(); round++ } }
                }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    SF("phone.arrow.up.right", 12f * s, Look.ink2); T("Call someone", Look.inter(12.5f, W.Semibold), Look.ink2)
                }
                // In the Inbox, where the Calls page and its header are not shown, the phone settings open from here.
                if (back != null) T("Phone settings", Look.inter(12.5f, W.Semibold), Look.ink2,
                    Modifier.padding(start = sdp(10f)).press { PageStack.push("Calls") { PhoneSettingsPage(b) { PageStack.back(); round++ } } })
            }
            // When connected, reads for example "2 need you · 03 9876 5432" or "1 needs you · …";
            // a zero waiting count gives "All dealt with".
            val sub = when {
                l == null -> "Asking the box"
                !l.connected -> "No phone line yet"
                else -> "${if (l.waiting > 0) "${l.waiting} need${if (l.waiting == 1) "s" else ""} you" else "All dealt with"} · ${l.number?.let { spoken(it) } ?: ""}"
            }
            T(sub, Look.inter(12.5f), Look.ink3)
        }
        BHairline()
        // Shown only before the first fetch completes; loaded never returns to false afterwards.
        if (!loaded) T("Asking the box…", Look.inter(13f), Look.ink3, Modifier.padding(20.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // A null listing becomes empty lists, so every section and heading below is skipped.
            val live = l?.live ?: emptyList()
            if (live.isNotEmpty()) {
                Heading("Live now")
                live.forEach { c -> LiveRow(c, l?.assistant, c.id == liveId) { liveId = c.id } }
            }
            val q = l?.queue ?: emptyList()
            // The queue is split by status. Entries with a status other than waiting, queued,
            // calling or failed are not shown in any section.
            val waiting = q.filter { it.status == "waiting" }
            val queued = q.filter { it.status == "queued" || it.status == "calling" }
            val failed = q.filter { it.status == "failed" }
            // The local wrapper binds scope, business and round state, so PlannedRow receives a
            // two-argument function reference.
            fun decide(p: Planned, body: JsonObject) = decide(scope, b, roundState, p, body)
            if (waiting.isNotEmpty()) { Heading("Waiting for your OK"); waiting.forEach { PlannedRow(it, ::decide) } }
            if (queued.isNotEmpty()) { Heading("Coming up"); queued.forEach { PlannedRow(it, ::decide) } }
            if (failed.isNotEmpty()) { Heading("Could not call"); failed.forEach { PlannedRow(it, ::decide) } }
            // The "Calls" heading appears only when a section sits above it; a plain history list
            // has no heading.
            if (q.isNotEmpty() || live.isNotEmpty()) Heading("Calls")
            // A past call is highlighted only while no live call is open. Clicking it clears
            // liveId so the reader takes over the right pane.
            l?.calls?.forEach { c -> CallRow(c, c.id == openId && liveId == null) { openId = c.id; liveId = null } }
        }
    }
    Box(Modifier.width(1.dp).fillMaxHeight().background(Look.rule))
    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
        // Copied into locals so the null checks in `when` smart-cast.
        val lid = liveId; val oid = openId
        when {
            // key(lid) discards the live view's state when switching between live calls. Closing
            // it clears the selection and bumps round to refetch the listing.
            lid != null -> key(lid) { LiveCallView(b, lid, l?.assistant ?: "Assistant") { liveId = null; round++ } }
            // Keying on round as well remounts the reader, and so refetches the call, after every
            // change it reports. Plain polling leaves round alone and does not reload it.
            oid != null -> key(oid, round) { CallReader(b, oid) { round++ } }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // With no calls, a listing that says the line is not connected asks for a phone
                // line; otherwise it reads "No calls yet." With calls present it asks the user to
                // choose one.
                T(
                    if (l?.calls.isNullOrEmpty()) if (l != null && !l.connected) "Connect a phone line in Settings › Connected tools › Phone." else "No calls yet."
                    else "Choose a call.", Look.inter(14f), Look.ink3
                )
            }
        }
    }
}

@Composable private fun Heading(t: String) = T(t, Look.inter(12f, W.Semibold), Look.ink3,
  Modifier.fillMaxWidth().padding(sdp(16f), sdp(14f), sdp(16f), sdp(6f)))

// Draws a 1dp rule along the bottom edge.
internal fun Modifier.bottomRule(): Modifier {
  return this.drawBehind {
    // The line runs half a pixel above the bottom edge with a 1dp stroke, so most of its width
    // falls inside the drawn area.
    drawLine(Look.rule, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1.dp.toPx())
  }
}

/** A planned call — waiting for a decision, queued, calling, or failed. */
@Composable
private fun PlannedRow(p: Planned, decide: (Planned, kotlinx.serialization.json.JsonObject) -> Unit) {
    // Goes through the private bottomRule(Modifier) wrapper at the end of the file, which applies
    // the same rule as the extension.
    Row(
        bottomRule(Modifier.fillMaxWidth()).padding(horizontal = sdp(14f), vertical = sdp(11f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
    ) {
        Box(Modifier.padding(top = sdp(3f))) {
            // A warning triangle marks failed entries. Waiting entries take the strongest ink
            // because they need a decision.
            SF(
                name = if (p.status == "failed") "exclamationmark.triangle" else "phone.arrow.up.right",
                size = 12f * s,
                tint = when (p.status) {
                    "failed" -> Look.warn
                    "waiting" -> Look.ink
                    else -> Look.ink3
                },
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
            Row {
                T(
                    text = p.who,
                    font = Look.inter(14f, W.Semibold),
                    color = Look.ink,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                T(
                    text = when {
                        p.status == "calling" -> "Calling now"
                        // Queued entries show their not-before time via Phone.when, or "Next" when
                        // there is none. Waiting and failed entries show nothing here.
                        p.status == "queued" -> p.notBefore?.let(Phone::`when`) ?: "Next"
                        else -> ""
                    },
                    font = Look.inter(12f),
                    color = Look.ink3,
                )
            }
            // The priority tag sits WITH the why — never with the person's name.
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.CenterVertically) {
                // Only "urgent" maps to the red "Urgent" tag; any other non-null priority shows
                // "Important" in the warning tint.
                p.priority?.let { priority ->
                    val colour = if (priority == "urgent") Look.bad else Look.warn
                    T(
                        text = if (priority == "urgent") "Urgent" else "Important",
                        font = Look.inter(11f, W.Bold),
                        color = colour,
                        modifier = Modifier
                            .background(colour.copy(alpha = 0.14f), RoundedCornerShape(50))
                            .padding(horizontal = sdp(6f), vertical = sdp(2f)),
                    )
                }
                T(p.why, Look.inter(12.5f, W.Medium), Look.ink2)
            }
            // Failed entries show the last error, falling back to a generic line; all others show
            // their reason, cut at three lines.
            T(
                text = if (p.status == "failed") p.lastError ?: "It did not go through." else p.reason,
                font = Look.inter(12.5f),
                color = Look.ink3,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Row(Modifier.padding(top = sdp(4f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                // Each action posts a different body to calls/queue/<id>: call true or false,
                // cancel, retry, or dismiss. "calling" entries get no buttons.
                when (p.status) {
                    "waiting" -> {
                        PageButton("Call", "phone", emphasised = true) { decide(p, buildJsonObject { put("call", true) }) }
                        PageButton("Skip") { decide(p, buildJsonObject { put("call", false) }) }
                    }
                    "queued" -> {
                        PageButton("Cancel") { decide(p, buildJsonObject { put("cancel", true) }) }
                    }
                    "failed" -> {
                        PageButton("Try again", "arrow.clockwise") { decide(p, buildJsonObject { put("retry", true) }) }
                        PageButton("Clear") { decide(p, buildJsonObject { put("dismiss", true) }) }
                    }
                }
            }
        }
    }
}

/** The blinking dot shown on a live call. */
@Composable
fun CallLiveDot() {
    val t = rememberInfiniteTransition()
    // k rises from 0 to 1 over 1400 ms and then restarts from 0, so the pulse repeats rather than
    // reversing.
    val k by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearOutSlowInEasing)))
    // With calm motion p stays at 0, which leaves a still ring at 60% opacity around the dot.
    val p = if (Motion.calm) 0f else k
    Box(modifier = Modifier.size(sdp(9f)), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(sdp(9f))) {
            val r = size.width / 2f

            // As p goes from 0 to 1, the ring grows from r to 2.2 × r and fades from 0.6 opacity
            // to nothing.
            drawCircle(
                color = Look.live.copy(alpha = 0.6f * (1f - p)),
                radius = r * (1f + 1.2f * p),
                style = Stroke(width = 5.dp.toPx() * s)
            )

            drawCircle(Look.live, radius = r)
        }
    }
}

/** The running elapsed time of a call, ticking once a second. */
@Composable
fun LiveClock(since: Double) {
    // Holds the wall-clock time in milliseconds; since is compared against it in the same unit.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Updates the clock once a second for as long as the clock stays in composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // Negative gaps clamp to zero. Minutes are not wrapped into hours, e.g. 125 s reads "2:05" and
    // 3725 s reads "62:05".
    val secs = max(0L, (now - since.toLong()) / 1000)
    T("%d:%02d".format(secs / 60, secs % 60), Look.inter(12.5f, weight = W.Semibold, tabular = true), Look.ink2)
}

/** One call in progress: live dot, the contact's name, who is on the call, and a running clock. */
@Composable
private fun LiveRow(c: LiveSummary, assistant: String?, on: Boolean, open: () -> Unit) {
    // The selected row gets a paper background; the whole row is the press target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (on) Look.paper else Color.Transparent)
            .press(onClick = open)
            .bottomRule()
            .padding(horizontal = sdp(14f), vertical = sdp(11f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CallLiveDot()
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(2f)),
        ) {
            T(
                c.name,
                Look.inter(14f, W.Semibold),
                Look.ink,
                maxLines = 1,
            )
            // Outgoing calls read as "calling them", anything else as an ongoing call.
            val who = assistant ?: "The assistant"
            val verb = if (c.direction != "out") "on a call with them" else "calling them"
            T(
                "$who is $verb",
                Look.inter(12.5f),
                Look.ink3,
            )
        }
        // The clock counts from the call's start time.
        LiveClock(since = c.startedAt)
    }
}

/* Call reader */

@Composable
fun CallReader(b: Business, id: String, changed: () -> Unit) {
    // Loads one call by id and renders its summary, messages, bookings, actions and transcript,
    // with a playback bar while audio is loaded. call stays null until Phone.one returns. fetching
    // and noRecording are shared with the play, seek and step helpers, which set them.
    val call = remember { mutableStateOf<Call?>(null) }
    val fetching = remember { mutableStateOf(false) }
    val noRecording = remember { mutableStateOf(false) }
    // One player per reader. It is closed when the id changes or the reader leaves composition.
    val player = remember { RecordingPlayer() }
    val scope = rememberCoroutineScope()
    DisposableEffect(id) { onDispose { player.close() } }
    LaunchedEffect(id) { call.value = Phone.one(b, id) }
    // Drives the scrubber: poll the player's position every 200 ms.
    // While you drag, the handle follows your finger instead of the clock.
    val position = remember { mutableStateOf(0.0) }
    val scrubbing = remember { mutableStateOf(false) }
    // Restarts whenever the player's loaded state changes. While scrubbing is true, the drag owns
    // position and the poll leaves it alone.
    LaunchedEffect(player.loaded) {
        while (isActive) {
            if (!scrubbing.value) position.value = player.position
            delay(200)
        }
    }
    Column(Modifier.fillMaxSize()) {
      Box(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        // While the call is loading, return@Box ends this scroll box after the "Opening…" text.
        // The playback bar below still checks the player on its own.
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
                // m.tag is appended straight after the label with no separator added. The
                // checkmark icon needs followedUp to be exactly true; null counts as not followed
                // up.
                Block(
                    title = "${if (m.urgent) "Urgent message" else "Message"}${m.tag}",
                    icon = if (m.followedUp == true) "checkmark" else "text.alignleft"
                ) {
                    T(m.message, Look.inter(14.5f), Look.ink)
                    // Joins name and call-back number with a comma. With both missing this is an
                    // empty string.
                    val ss = listOfNotNull(m.name, m.number?.let { "call back on ${spoken(it)}" }).joinToString(", ")
                    T(ss, Look.inter(12.5f), Look.ink3)
                }
            }

            // A requested slot sits pencilled in until the owner confirms it.
            for (bk in c.bookings) {
                // Any status other than confirmed or requested, including an unknown one, reads as
                // "Declined".
                Block(
                    title = when (bk.status) {
                        "confirmed" -> "Booked"
                        "requested" -> "Pencilled in, waiting for you"
                        else -> "Declined"
                    },
                    icon = "calendar"
                ) {
                    T(Phone.slot(bk.at), Look.inter(14.5f, W.Semibold), Look.ink)
                    // Nulls are dropped and empty strings filtered, so blank fields leave no stray
                    // " · ".
                    val ss = listOfNotNull(bk.name, bk.reason, bk.number?.let { spoken(it) })
                        .filter { it.isNotEmpty() }
                        .joinToString(" · ")
                    T(ss, Look.inter(12.5f), Look.ink3)

                    // Confirm and Decline appear only while the slot is requested. Each passes the
                    // call state and this id to its helper.
                    if (bk.status == "requested") {
                        Row(
                            Modifier.padding(top = sdp(4f)),
                            horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                            verticalAlignment = Alignment.Top
                        ) {
                            PageButton("Confirm", "checkmark", primary = true) {
                                scope.launch { confirmBookingAndLoad(b, bk, id, call) }
                            }
                            PageButton("Decline") {
                                scope.launch { rejectBookingAndLoad(b, bk, id, call) }
                            }
                        }
                        T("Confirming marks it booked here. Let them know by phone or text.", Look.inter(12f), Look.ink3)
                    }
                }
            }


            // Actions for the call: play it, call back, mark it done.
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                // The play button shows only until audio is loaded; after that the bar at the foot
                // takes over. Its label follows the fetching and no-recording flags.
                if (!player.loaded)
                    PageButton(
                        label = if (fetching.value) "Getting the recording…"
                        else if (noRecording.value) "No recording" else "Play the call",
                        icon = "play.fill", primary = false,
                        action = { readerPlayTap(scope, fetching, noRecording, player, b, id) }
                    )
                // Call back needs the caller's number. The ask page is prefilled with number, name
                // and a reason built from the title or what the caller wanted. Finishing it pops
                // the page and calls changed, which in the pane bumps round.
                if (c.from != null)
                    PageButton("Assistant calls back", icon = "phone.arrow.up.right") {
                        PageStack.push("Call") {
                            AskToCallPage(b, c.from, c.callerName, "Call back about: ${c.title ?: c.wanted}.",
                                { PageStack.back(); changed() })
                        }
                    }
                // The same button marks the call done or not done.
                PageButton(
                    label = if (c.handled) "Mark as not done" else "Done",
                    icon = if (c.handled) "arrow.clockwise" else "checkmark",
                    primary = false,
                    action = { scope.launch { toggleCallHandled(b, c, id, changed, call) } }
                )
            }

            // What was said, line by line.
            if (!c.transcript.isNullOrEmpty()) {
                // The isNullOrEmpty check above guarantees this is non-null.
                val lines = c.transcript!!
                Column(Modifier.padding(top = sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                    // The click-to-play hint appears only when at least one line carries a
                    // timestamp.
                    T(
                        if (lines.any { it.sec != null }) "What was said · click a line to play from there"
                        else "What was said",
                        Look.inter(12.5f, W.Semibold), Look.ink3
                    )
                    lines.forEachIndexed { i, ln ->
                        val now = player.loaded && current(lines, i, position.value)
                        Row(
                            Modifier.fillMaxWidth()
                                // Click any line and the recording jumps there and plays on.
                                .background(if (now) Look.paper else Color.Transparent, RoundedCornerShape(6.dp))
                                .press(ln.sec != null && !noRecording.value) {
                                    ln.sec?.let { t ->
                                        scope.launch {
                                            playCallRecordingAt(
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
                            // Only the speaker value "agent" reads as Assistant; any other value
                            // is labelled Caller.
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
          // The call may still be null here, in which case the scrubber gets no transcript marks.
          val c = call.value
        BHairline()
        // The width cap matches the content's 720 maximum plus its 28 padding on each side, all
        // times s.
        Row(
            Modifier.widthIn(max = (720f * s + 56f * s).dp).padding(horizontal = sdp(28f), vertical = sdp(12f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Play and pause share one button.
            Box(
                Modifier.size(sdp(32f)).background(Look.ink, CircleShape)
                    .press { scope.launch { callReaderPlayDefault(player, b, id, fetching, noRecording) } },
                contentAlignment = Alignment.Center
            ) {
                // One button toggles between play and pause icons, depending on whether the player
                // is playing.
                SF(if (player.playing) "pause.fill" else "play.fill", 13f * s, Look.sheet)
            }
            // Step 10 seconds either way, without dragging.
            Box(Modifier.press { scope.launch { callReaderRewind(player, b, id, fetching, noRecording) } }) {
                T("−10", Look.inter(12f, W.Semibold), Look.ink2)
            }
            // Shows the polled position, or the drag position while scrubbing.
            T(Phone.clock(position.value), Look.inter(12f, W.Medium, mono = true), Look.ink2, Modifier.width(sdp(38f)))
            // Drag and the clock follows.
            Box(Modifier.weight(1f)) {
                // set moves the shown position while dragging. editing passes the drag state to
                // readerSeekEdit together with scrubbing, the flag the position poll checks.
                CallScrubber(
                    position = position.value,
                    duration = player.duration,
                    marks = c?.transcript?.mapNotNull { it.sec } ?: emptyList(),
                    set = { position.value = it },
                    editing = { dragging -> readerSeekEdit(scope, scrubbing, position, player, b, id, fetching, noRecording, dragging) }
                )
            }
            // The total length, shown in a fixed-width slot to match the position clock.
            T(Phone.clock(player.duration), Look.inter(12f, W.Medium, mono = true), Look.ink3, Modifier.width(sdp(38f)))
            Box(Modifier.press { scope.launch { callReaderForward(player, b, id, fetching, noRecording) } }) {
                T("+10", Look.inter(12f, W.Semibold), Look.ink2)
            }

        }
      }
    }
}

/* Player */

// The transcript line the recording is on right now, so we can show it.
private fun current(lines: List<Line>, i: Int, now: Double): Boolean {
    // Lines without a timestamp are never current.
    val sec = lines[i].sec ?: return false
    val next = lines.drop(i + 1).firstNotNullOfOrNull { it.sec } ?: Double.MAX_VALUE
    return now >= sec && now < next
}

val interimLine = """Picking up тАФ is this the funeral director? рЯСЛ My fianc├й and I are actually the ones calling today, organising my grandmother's service For tomorrow."""

/**
 * Draws a seek bar with transcript marks and a knob. Presses and drags map the pointer's x to a
 * time and report them through set, and editing brackets each gesture with true and false.
 * Position always comes from the caller.
 */
@Composable
fun CallScrubber(position: Double, duration: Double, marks: List<Double>, set: (Double) -> Unit, editing: (Boolean) -> Unit) {
  // Starts at 1 px so the first press before measurement cannot divide by zero; onSizeChanged
  // replaces it with the real width.
  val width = remember { mutableStateOf(1f) }
  val held = remember { mutableStateOf(false) }
  val (src, hover) = rememberHover()
  // A zero or negative duration is treated as 1 second so position/total and fraction × total stay
  // finite.
  val total = max(duration, 1.0)
  // The knob diameter animates from 11 to 13 on hover and to 16 while held.
  val knob by animateFloatAsState(if (held.value) 16f else if (hover) 13f else 11f)
  val ink = Look.ink
  val rule = Look.rule
  val sheet = Look.sheet
  Box(
    Modifier.fillMaxWidth().height(sdp(32f)).onSizeChanged { width.value = it.width.toFloat() }
      .hoverable(src)
      .pointerInput(total) {
        // A press maps x to time, e.g. a press at 100 px on a 400 px bar with a 120 s total seeks
        // to 30 s.
        detectTapGestures(onPress = { offset ->
          // a press moves the playhead to the press point and stays in edit mode until release
          held.value = true
          editing(true)
          set((offset.x / width.value).coerceIn(0f, 1f) * total)
          tryAwaitRelease()
          held.value = false
          editing(false)
        })
      }
      .pointerInput(total) {
        // Drags use a separate detector; each move maps the finger's x to a time and clamps it to
        // the bar.
        detectDragGestures(
          onDragStart = { held.value = true; editing(true) },
          onDragEnd = { held.value = false; editing(false) },
          onDragCancel = { held.value = false; editing(false) },
          onDrag = { change, _ -> set((change.position.x / width.value).coerceIn(0f, 1f) * total) },
        )
      },
  ) {
    Canvas(Modifier.fillMaxSize()) {
      val bar = 4.dp.toPx() * s
      val cy = size.height / 2
      // The knob's x position is clamped so positions past either end stay on the bar.
      val x = (position / total).coerceIn(0.0, 1.0).toFloat() * size.width
      drawRoundRect(rule, Offset(0f, cy - bar / 2), Size(size.width, bar), CornerRadius(bar / 2))
      // The played part is never shorter than the bar's thickness, so its rounded end still shows
      // at position zero.
      drawRoundRect(ink, Offset(0f, cy - bar / 2), Size(max(x, bar), bar), CornerRadius(bar / 2))
      for (m in marks) {
        // Each transcript timestamp becomes a 2dp notch in the sheet colour; marks past the end
        // are held at the right edge.
        val mx = (m / total).coerceAtMost(1.0).toFloat() * size.width
        drawRect(sheet, Offset(mx - 1.dp.toPx() * s, cy - bar / 2), Size(2.dp.toPx() * s, bar))
      }
      // r is half the animated knob diameter, in pixels.
      val r = knob.dp.toPx() * s / 2
      drawCircle(ink, r, Offset(x, cy))
      drawCircle(sheet, r, Offset(x, cy), style = Stroke(2.dp.toPx() * s))
    }
    if (held.value) {                                                    // tooltip tracks the knob, not the finger
      val knobX = (position / total).toFloat() * width.value
      // The knob position is converted from pixels to dp and shifted left by 20 × s so the tip
      // sits roughly centred over the knob.
      val tipX = (knobX / LocalDensity.current.density - 20 * s).coerceIn(0f, width.value)
      Box(Modifier.offset(x = tipX.dp, y = (-18f * s).dp)
          .background(Look.ink, RoundedCornerShape(50))
          .padding(horizontal = sdp(6f), vertical = sdp(3f))) {
        T(Phone.clock(position), Look.inter(11.5f, W.Semibold, tabular = true), Look.sheet)
      }
    }
  }
}

@Composable
internal fun SaidLine(name: String, agent: Boolean, said: String, color: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
        // The name sits in an 80-wide column limited to one line; agent names use the lighter ink.
        T(name, Look.inter(12.5f, W.Semibold), if (agent) Look.ink3 else Look.ink2, Modifier.width(sdp(80f)), 1)
        T(said, Look.inter(14.5f), color, Modifier.weight(1f))
    }
}

/** A labelled settings row holding a single-line text field; the hint shows while the value is empty. */
@Composable
internal fun Field(label: String, hint: String, value: String, set: (String) -> Unit) {
    SetRow(label) {
        Box(
            Modifier
                .width(sdp(240f))
                .background(Look.rule, RoundedCornerShape(8.dp))
                .padding(sdp(8f))
        ) {
            // The hint sits under the text field in the same box and shows only while the value is
            // empty.
            if (value.isEmpty()) {
                T(hint, Look.inter(13.5f), Look.ink3)
            }
            BasicTextField(
                value,
                set,
                Modifier.fillMaxWidth(),
                textStyle = Look.inter(13.5f, color = Look.ink),
                singleLine = true,
                cursorBrush = SolidColor(Look.accent2)
            )
        }
    }
}

/** Posts a decision for a planned call to its queue entry; on success bumps [round] so the pane reloads. */
private fun decide(
    scope: CoroutineScope,
    b: Business,
    round: MutableState<Int>,
    p: Planned,
    body: JsonObject,
): Job = scope.launch {
    // Phone.post reports success as a Boolean. On failure round is left alone, so nothing reloads
    // and no message is shown. On success the bump restarts the pane's listing poll and remounts
    // the reader.
    if (Phone.post(b, "calls/queue/" + p.id, body)) {
        round.value = round.value + 1
    }
}

/** Outbound: ask the assistant to dial a number — who to call, their number,
 *  and what to say or find out. */
@Composable
fun AskToCallPage(b: Business, to: String = "", name: String? = null, reason: String = "", done: () -> Unit) {
    // A prefilled number is shown in its spoken grouping; an empty one stays empty.
    var number by remember { mutableStateOf(if (to.isEmpty()) "" else spoken(to)) }
    var who by remember { mutableStateOf(name ?: "") }                    // free-text name / company filter
    var why by remember { mutableStateOf(reason) }
    var sending by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // known contacts + the picked one
    var people by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Holds the contact row last chosen from the list; it is cleared when the typed text is used
    // as the number instead.
    var picked by remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()
    // The contact list is fetched once when the page opens.
    LaunchedEffect(Unit) { people = Phone.people(b) }

    // the label a picked contact puts in the Who field
    fun shown(p: JsonObject): String? = str(p, "name")

    // match list: none while the picked contact is still shown unchanged;
    // otherwise filter by name/company or by the typed number's digits
    val pk = picked
    // The list hides only while both fields still match the picked contact exactly. Editing the
    // name or the number brings the matches back.
    val hits: List<JsonObject> = if (pk != null && shown(pk) == who && spoken(str(pk, "phone") ?: "") == number) {
        emptyList()                                                            // picked → no dropdown
    } else {
        val q = who.trim().lowercase(); val digits = number.filter { ch -> ch.isDigit() }
        // With nothing typed, the first four contacts are offered as suggestions.
        if (q.isEmpty() && digits.isEmpty()) people.take(4)
        else people.filter { p ->
            val hay = ArrayList<String>(); str(p, "name")?.let { hay.add(it.lowercase()) }; str(p, "company")?.let { hay.add(it.lowercase()) }
            // Drops the first three characters and adds a zero, e.g. "+61412345678" becomes
            // "0412345678", so typed digits "041234" match.
            val local = "0" + (str(p, "phone") ?: "").drop(3)                 // +61… → 0…
            (q.isNotEmpty()        && hay.any { it.contains(q) }) ||
            (digits.length >= 3    && local.contains(digits))
        }.take(5)
    }

    // Needs at least 8 digits and a reason, e.g. "0412 345" has only 7 digits and keeps the button
    // dimmed.
    val enough = !sending && number.count { it.isDigit() } >= 8 && why.isNotBlank()
    // width-capped column
    Column(Modifier.widthIn(max = sdp(760f))) {
        SetHead("Have the assistant call", "It rings straight away. New people hear it's ${b.name}'s AI assistant and the call is recorded.")
        SetGroup("Who") {
            HwEntry("Search name/company or type the number", who, { who = it }, hint = "matches your callers — or type a number")
            // The match list is capped at five rows here as well.
            hits.take(5).forEach { p ->
                Row(Modifier.fillMaxWidth().clickable {
                    // Keeps the typed name when the contact has none. The number is shown in
                    // spoken grouping, and the row becomes the picked contact.
                    who = str(p, "name") ?: who
                    number = spoken(str(p, "phone") ?: "")
                    picked = p
                }.padding(vertical = sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        T(str(p, "name") ?: "Caller", Look.inter(14f))
                        T(spoken(str(p, "phone") ?: ""), Look.mono(11f), Look.accent2)
                    }
                }
            }
            // use the typed text as the number
            Row(Modifier.fillMaxWidth().clickable {
                // Moves the typed text into the number field and clears the name. spoken regroups
                // a +61 number, e.g. "+61298765432" becomes "02 9876 5432", and passes anything
                // else, such as "021…", through unchanged.
                number = spoken(who.trim()); who = ""; picked = null
            }.padding(vertical = sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                T("Use this as the number", Look.inter(14f, color = Look.accent2), modifier = Modifier.weight(1f))
                T("NZ 021… / 0800… / +64…", Look.mono(11f))
            }
            // spoken leaves an already-local number unchanged, so this repeats the field's
            // grouping.
            if (number.isNotEmpty()) T("Dialling ${spoken(number)}", Look.inter(12f), Look.accent2, Modifier.padding(top = sdp(4f)))
        }
        SetGroup("Why") {
            Column(Modifier.padding(vertical = sdp(12f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                T("What to say or find out.", Look.inter(12.5f), Look.ink3)
                BasicTextField(why, { why = it }, textStyle = Look.inter(13.5f, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2), modifier = Modifier.fillMaxWidth().heightIn(min = sdp(110f))
                        .background(Look.rule, RoundedCornerShape(8.dp)).padding(sdp(8f)))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
            // dimmed until a call can be placed
            Box(Modifier.then(if (enough) Modifier else Modifier.alpha(0.5f))) {
                PageButton(if (sending) "Calling…" else "Call now", "phone.arrow.up.right", primary = true) {
                    // Ignores taps while the form is incomplete or a request is already in flight.
                    if (!enough || sending) return@PageButton
                    scope.launch {
                        sending = true; problem = null
                        // only the exact picked row keeps its id; an edited name means a new
                        // recipient; the dedicated line is allowed automatically
                        val pk = picked
                        // The contact id is sent only when the number and name still equal the
                        // picked row.
                        val pid = if (pk != null && spoken(str(pk, "phone") ?: "") == number
                                      && str(pk, "name") == who) str(pk, "id") else null
                        // auto is set only when the grouped number equals Phone.MESSAGE_NUMBER.
                        val auto = spoken(number) == Phone.MESSAGE_NUMBER
                        // A blank name is sent as null rather than an empty string.
                        val wh = who.trim().ifEmpty { null }
                        // A non-numeric id becomes a null clientId. A null result means success;
                        // any other value is the message shown below.
                        problem = Phone.askToCall(b, to = number, name = wh, reason = why, clientId = pid?.toIntOrNull(), auto = auto)
                        sending = false
                        if (problem == null) done()      // dismiss only on success — errors stay visible
                    }
                }
            }
            // Cancel closes the page at once, even while a request is in flight.
            PageButton("Cancel", null) { done() }
        }
        // The last error stays under the buttons until the next attempt clears it.
        problem?.let { T(it, Look.inter(13f), Look.bad, Modifier.padding(top = sdp(8f))) }
    }
}

/**
 * The extension Modifier.bottomRule() and this function both compile to a static
 * bottomRule(Modifier) in the same file class, so a different JVM name avoids the clash.
 */
@JvmName("bottomRuleOn")
private fun bottomRule(m: Modifier): Modifier = m.bottomRule()

/** A full-width entry line with its label over it and a hint while it is empty. */
@Composable
private fun HwEntry(label: String, value: String, set: (String) -> Unit, hint: String = "") {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Box(Modifier.fillMaxWidth().background(Look.rule, RoundedCornerShape(8.dp)).padding(sdp(8f))) {
            // The hint shows only when the value is empty and a non-empty hint was given.
            if (value.isEmpty() && hint.isNotEmpty()) T(hint, Look.inter(13.5f), Look.ink3)
            BasicTextField(value, set, Modifier.fillMaxWidth(), textStyle = Look.inter(13.5f, color = Look.ink), singleLine = true)
        }
    }
}
