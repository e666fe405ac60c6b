package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Calls list on the left (live calls, planned calls by status, past calls) and the
 * selected live call or call reader on the right. The listing is refreshed every 4 seconds.
 */
@Composable
internal fun RowScope.CallsPane(b: Business, listWidth: Float, back: (() -> Unit)? = null) {
    var listing by remember { mutableStateOf<PhoneListing?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // The open call can be preset from the VANTAGE_CALL_OPEN environment variable, so the reader
    // opens on a call at start; if the variable is unset, it stays null.
    var openId by remember { mutableStateOf(System.getenv("VANTAGE_CALL_OPEN")) }
    var liveId by remember { mutableStateOf<String?>(null) }
    var round by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Incrementing round restarts this effect, so a change fetches the listing at once instead of
    // waiting up to 4 seconds.
    LaunchedEffect(round) {
        // The first fetch is stored even when null, and loaded becomes true either way.
        listing = Phone.listing(b); loaded = true
        // A null poll result keeps the previous listing.
        while (isActive) { delay(4000); Phone.listing(b)?.let { listing = it } }
    }
    val l = listing
    Column(Modifier.width(listWidth.dp).fillMaxHeight()) {
        Column(Modifier.padding(start = sdp(16f), top = sdp(14f), end = sdp(16f), bottom = sdp(10f)), verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
            if (back != null) Row(Modifier.press { back() }.padding(bottom = sdp(4f)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                SF("chevron.left", 13f * s, Look.ink3); T("Email", Look.inter(13f, W.Medium), Look.ink3)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("Calls", Look.inter(17f, W.Black), Look.ink, Modifier.weight(1f))
                if (l?.connected == true) Row(Modifier.press {
                    PageStack.push("Calls") { AskToCallPage(b) { PageStack.back(); round++ } }
                }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    SF("phone.arrow.up.right", 12f * s, Look.ink2); T("Call someone", Look.inter(12.5f, W.Semibold), Look.ink2)
                }
            }
            val sub = when {
                l == null -> "Asking the box"
                !l.connected -> "No phone line yet"
                else -> "${if (l.waiting > 0) "${l.waiting} need${if (l.waiting == 1) "s" else ""} you" else "All dealt with"} · ${l.number?.let { spoken(it) } ?: ""}"
            }
            T(sub, Look.inter(12.5f), Look.ink3)
        }
        BHairline()
        if (!loaded) T("Asking the box…", Look.inter(13f), Look.ink3, Modifier.padding(20.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            val live = l?.live ?: emptyList()
            if (live.isNotEmpty()) {
                Heading("Live now")
                live.forEach { c -> LiveRow(c, l?.assistant, c.id == liveId) { liveId = c.id } }
            }
            val q = l?.queue ?: emptyList()
            val waiting = q.filter { it.status == "waiting" }
            // A planned call that is already dialling stays under "Coming up". Statuses other than
            // these four are not listed.
            val queued = q.filter { it.status == "queued" || it.status == "calling" }
            val failed = q.filter { it.status == "failed" }
            // Refreshes right after the decision is sent, so the row moves to its new status
            // group.
            fun decide(p: Planned, body: JsonObject) = scope.launch { Phone.decide(b, p.id, body); round++ }
            if (waiting.isNotEmpty()) { Heading("Waiting for your OK"); waiting.forEach { PlannedRow(it, ::decide) } }
            if (queued.isNotEmpty()) { Heading("Coming up"); queued.forEach { PlannedRow(it, ::decide) } }
            if (failed.isNotEmpty()) { Heading("Could not call"); failed.forEach { PlannedRow(it, ::decide) } }
            // The past-calls heading appears only when there are sections above it.
            if (q.isNotEmpty() || live.isNotEmpty()) Heading("Calls")
            // A past call is highlighted only while no live call is selected, and tapping one
            // clears that selection.
            l?.calls?.forEach { c -> CallRow(c, c.id == openId && liveId == null) { openId = c.id; liveId = null } }
        }
    }
    Box(Modifier.width(1.dp).fillMaxHeight().background(Look.rule))
    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
        val lid = liveId; val oid = openId
        when {
            // A selected live call takes precedence over an opened past call.
            lid != null -> key(lid) { LiveCallView(b, lid, l?.assistant ?: "Assistant") { liveId = null; round++ } }
            // Keying on round rebuilds the reader after every refresh request, so it reloads its
            // call.
            oid != null -> key(oid, round) { CallReader(b, oid) { round++ } }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                T(
                    if (l?.calls.isNullOrEmpty()) if (l != null && !l.connected) "Connect a phone line in Settings › Connected tools › Phone." else "No calls yet."
                    else "Choose a call.", Look.inter(14f), Look.ink3
                )
            }
        }
    }
}
