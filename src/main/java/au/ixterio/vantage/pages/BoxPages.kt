package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.BoxPass
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BNeedRow
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.serialization.json.Json

// Counts spelled out for the status sentence; larger counts fall back to digits.
private val numberWords = listOf("No", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten")

/** Status page: is the box reachable, what still needs connecting, and what it runs. */
@Composable
fun BoxStatusHome(b: Business) {
    // Bumping this reruns the effect below. needRowDetails also gets it, so a row can trigger a
    // re-read.
    val round = remember { mutableStateOf(0) }
    // Which tools have their end wired up, read off the connectors the box lists
    // (GET /connectors). Empty until that call answers.
    val connected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Re-read the reachability probe and then the connector states on first show and
    // whenever Refresh bumps the round. Only the connector read is wrapped, so its
    // failure leaves the last known set in place.
    LaunchedEffect(round.value) {
        BoxWatch.look()
        runCatching {
            // A null reply or a non-200 code leaves the set from the previous round untouched.
            val (code, out) = BoxClient.get("/connectors") ?: return@runCatching
            if (code != 200) return@runCatching
            val root = Json.parseToJsonElement(out.toString(Charsets.UTF_8)).obj
            // Only services whose "connected" is exactly true count. Entries without a "kind" are
            // dropped rather than failing the whole read.
            connected.value = root.list("services").filter { it.bool("connected") == true }
                .mapNotNull { it.str("kind") }.toSet()
        }
    }
    val reach = BoxWatch.found

    // Filtering SetupPlan.all keeps its order, not the order the user picked in. With no saved
    // plan, nothing counts as picked.
    val picks = SetupPlan.all.filter { it in (SetupPlan.load()?.picked ?: emptyList()) }
    // Until /connectors first answers, connected is empty, so every pick shows as waiting.
    val waiting = picks.filter { it !in connected.value }
    val fine = BoxWatch.state == BoxWatch.State.Fine
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = sdp(52.0f), vertical = sdp(34.0f)).widthIn(max = sdp(1480.0f))
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = sdp(40.0f)), verticalAlignment = Alignment.CenterVertically) {
            T(
                LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale("en", "AU"))),
                Look.inter(13.5f, W.Medium), Look.ink3,
            )
            Spacer(Modifier.weight(1f))
            BQuiet("Refresh", "arrow.clockwise") { round.value++ }
        }
        val sentence = when {
            // An unreachable box takes precedence over any waiting count, since connector states
            // may be stale.
            !fine -> "Your box is not answering right now. Check Tailscale is on and connected."
            waiting.isEmpty() -> "Your box is running, and this device is connected to it."
            else -> {
                // Counts up to ten come from numberWords and larger ones print as digits, so 3
                // reads "Three" and 12 reads "12". Zero never gets here because the empty case is
                // handled above.
                val word = numberWords.getOrElse(waiting.size) { waiting.size.toString() }
                "Your box is running. $word ${if (waiting.size == 1) "tool waits" else "tools wait"} to be connected."
            }
        }
        PageSentence(sentence, 36.0f, 820.0f, Modifier.padding(top = sdp(30.0f)))
        BHairline(Modifier.padding(top = sdp(34.0f)))
        // Left: what still has to be connected, with its rough length.
        // Right: the box's state, its address and what it runs.
        Row(Modifier.padding(top = sdp(30.0f)), horizontalArrangement = Arrangement.spacedBy(sdp(56.0f))) {
            Column(Modifier.weight(1f)) {
                BSectionTitle("Needs you", Modifier.padding(bottom = sdp(12.0f)))
                if (waiting.isEmpty()) {
                    T(
                        if (picks.isEmpty()) "Nothing needs you. Tools you add later fill in their own pages."
                        else "Nothing needs you. Every tool you picked is connected.",
                        Look.inter(15.0f), Look.ink3, Modifier.heightIn(min = sdp(66.0f)))
                }
                waiting.forEachIndexed { i, k ->
                    if (i > 0) BHairline()
                    // Tools with no keyTime entry are shown as 15 minutes.
                    val mins = SetupPlan.keyTime[k] ?: 15
                    // An empty description is dropped before joining, so a row can read just
                    // "about 15 min".
                    BNeedRow(
                        Look.warn, "Connect " + SetupPlan.name(k),
                        listOf(if (k in SetupPlan.mail) "Your inbox, on the box" else SetupPlan.gives(k), "about $mins min")
                            .filter { it.isNotEmpty() }.joinToString(" \u00b7 "),
                    ) { needRowDetails(b, k, i, round) }
                }
            }
            Column(Modifier.width(sdp(380.0f))) {
                BSectionTitle("Your box", Modifier.padding(bottom = sdp(12.0f)))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).background(if (fine) Look.good else Look.bad, CircleShape))
                    T(if (fine) "Running, and connected to this device" else "Not answering right now",
                        Look.inter(14.0f, W.Semibold), Look.ink)
                }
                // Without a saved pass the address line renders empty but still keeps its space.
                T(BoxPass.load()?.address ?: "", TextStyle(fontSize = (12.5f * s).sp, fontFamily = FontFamily.Monospace), Look.ink3,
                    Modifier.padding(start = 19.dp, top = sdp(6.0f)))
                // A null probe result hides the whole "What it runs" block.
                val running = reach?.sources ?: emptyList()
                if (running.isNotEmpty()) {
                    T("What it runs", Look.inter(12.5f, W.Medium), Look.ink3,
                        Modifier.padding(top = sdp(22.0f), bottom = sdp(4.0f)))
                    running.forEach { RunRow(it) }
                }
            }
        }
    }
}
