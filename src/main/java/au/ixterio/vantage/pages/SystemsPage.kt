/*
 * Builds the systems page for one business and drives its checks. A LaunchedEffect keyed on a
 * round counter and on Pulse's service list runs each round. A round probes every service from
 * this machine into a map keyed by host, and reads the connected tools into a list state and a
 * note state. A separate coroutine in the page's own scope reloads the machines. The layout only
 * reads these states, so rows fill in as answers arrive. The header pill refuses a new round while
 * either checking flag is set.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.Service
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Systems: the services Pulse watches, each also asked from this machine; the tools the business
 * has connected; and the machines. "Check again" asks everything afresh.
 */
@Composable
fun SystemsPage(b: Business) {
    val scope = rememberCoroutineScope()
    // Keyed by host: whether the host answered and, when it did, how many milliseconds that took.
    // A host with no entry shows as still being asked.
    val fromHere = remember { mutableStateMapOf<String, Pair<Boolean, Int?>>() }
    // Null until a read succeeds; a failed read leaves it as it was and sets toolsNote instead.
    val tools = remember { mutableStateOf<List<BoxConnectors.Service>?>(null) }
    val toolsNote = remember { mutableStateOf<String?>(null) }
    // Starts true because the effect below runs at once on first composition, so the pill reads
    // "Checking…" from the start.
    val checking = remember { mutableStateOf(true) }
    val machinesChecking = remember { mutableStateOf(false) }
    // Bumped by the pill; its only job is to restart the effect below.
    val round = remember { mutableStateOf(0) }
    // Null until Pulse has answered. It is read on every composition, so a new list both redraws
    // the rows and, as an effect key, restarts the round.
    val services = Pulse.scoped(b).services

    // Each round asks Pulse, then each service from here, then the tools; checking clears at the end.
    // Pulse's list coming in (or changing) asks again, so every service it names is asked from here.
    LaunchedEffect(round.value, services) {
        // Set again here because every round after the first begins with the flag false.
        checking.value = true
        // With orEmpty() a round can run before Pulse answers, with no services to probe. The call
        // is handed the effect's coroutine scope, whose work Compose cancels when a key changes or
        // the page leaves composition.
        SystemsPageLoad(services.orEmpty(), fromHere, b, tools, toolsNote, checking)(this)
    }

    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = (1480f * s).dp)
                .fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        ) {
            PageHeader(b.name, "Systems") {
                // Either flag counts, so a round can't start while the machines from the last one
                // are still reloading.
                val busy = checking.value || machinesChecking.value
                MiniPill(if (busy) "Checking…" else "Check again", "arrow.clockwise") {
                    if (!busy) {
                        // Bumping round restarts the effect above. The machines reload in the
                        // page's own scope, outside that effect, so a new round does not cancel
                        // them.
                        round.value++
                        machinesChecking.value = true
                        scope.launch { reloadMachines(machinesChecking) }
                    }
                }
            }

            // Two equal-weight columns: services and tools on the left, machines on the right.
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(56f)), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    BSectionTitle("Services", Modifier.padding(bottom = sdp(6f)))
                    when {
                        // While no list has come, Pulse.trouble, when set, takes the place of the
                        // waiting text.
                        services == null -> T(Pulse.trouble ?: "Asking Pulse…", Look.inter(13.5f), Look.ink3)
                        services.isEmpty() -> T("Pulse watches no services yet.", Look.inter(13.5f), Look.ink3)
                        else -> services.forEachIndexed { i, sv ->
                            if (i > 0) BHairline()
                            // A host missing from fromHere reads as still being asked.
                            ServiceRow(sv, fromHere[sv.host])
                        }
                    }

                    BSectionTitle("Connected tools", Modifier.padding(top = sdp(30f), bottom = sdp(6f)))
                    val tl = tools.value
                    // readTools keeps the old list when a read fails, so a failure note can sit
                    // above tools from an earlier round.
                    toolsNote.value?.let { T(it, Look.inter(13.5f), Look.ink3) }
                    if (tl == null && toolsNote.value == null) T("Asking…", Look.inter(13.5f), Look.ink3)
                    if (tl != null && tl.isEmpty()) T("No tools are connected yet.", Look.inter(13.5f), Look.ink3)
                    tl?.forEachIndexed { i, t ->
                        if (i > 0) BHairline()
                        Row(Modifier.fillMaxWidth().heightIn(min = sdp(46f)), horizontalArrangement = Arrangement.spacedBy(sdp(11f)), verticalAlignment = Alignment.CenterVertically) {
                            // Green when the tool reports no trouble, amber otherwise.
                            Box(Modifier.size(sdp(8f)).background(if (t.trouble == null) Look.good else Look.warn, CircleShape))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                                T(t.name, Look.inter(14.5f, W.Medium), Look.ink, maxLines = 1)
                                // Trouble takes the place of health. For example, account "a" with
                                // health "ok" reads "a · ok", and with neither field present the
                                // line is left out.
                                listOfNotNull(t.account, t.trouble ?: t.health).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                                    T(it, Look.inter(12.5f), if (t.trouble != null) Look.warn else Look.ink3, maxLines = 1)
                                }
                            }
                        }
                    }
                }
                Column(Modifier.weight(1f)) {
                    BMachines()
                }
            }
        }
    }
}

// One service: what Pulse says of it, and how it answered this machine.
@Composable
private fun ServiceRow(sv: Service, here: Pair<Boolean, Int?>?) {
    Row(Modifier.fillMaxWidth().heightIn(min = sdp(50f)), horizontalArrangement = Arrangement.spacedBy(sdp(11f)), verticalAlignment = Alignment.CenterVertically) {
        // Pulse decides the dot: failing wins over unchecked, and only a checked, not-failing
        // service is green.
        Box(Modifier.size(sdp(8f)).background(if (sv.failing) Look.bad else if (sv.unchecked) Look.ink3 else Look.good, CircleShape))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
            T(sv.label ?: sv.host, Look.inter(14.5f, W.Medium), Look.ink, maxLines = 1)
            // An up service shows its time rounded, e.g. 12.6 gives "Pulse: up in 13 ms"; with no
            // ms it reads just "Pulse: up".
            val pulse = when {
                sv.failing -> "Pulse: ${sv.state}"
                sv.unchecked -> "Pulse has not checked it"
                else -> "Pulse: up" + (sv.ms?.let { " in ${Math.round(it)} ms" } ?: "")
            }
            val mine = when {
                here == null -> "asking from here…"
                // A missing time reads as 0 ms; askFromHere always stores a time when the host
                // answered.
                here.first -> "from here in ${here.second ?: 0} ms"
                else -> "not answering here"
            }
            // Red when either Pulse or this machine sees the service down; a host not yet answered
            // (null) stays grey.
            T("$pulse · $mine", Look.inter(12.5f), if (here?.first == false || sv.failing) Look.bad else Look.ink3, maxLines = 1)
        }
    }
}

/**
 * Ask every service in [list] from this machine, all at once: [state] gets, by host, whether it
 * answered and how many milliseconds that took.
 */
internal suspend fun askFromHere(list: List<Service>, state: SnapshotStateMap<String, Pair<Boolean, Int?>>) = coroutineScope {
    // awaitAll returns once every probe has finished, so the slowest host sets how long the round
    // takes.
    list.map { sv ->
        async {
            // With no url, the host is tried over HTTPS at its root.
            val url = sv.url ?: "https://${sv.host}"
            // Timing starts before the request, so the figure covers connecting as well as waiting
            // for the answer.
            val start = System.currentTimeMillis()
            // Any answer below a server fault counts as the service being there.
            val ok = runCatching { Http.send("GET", url, timeout = 10L).first < 500 }.getOrDefault(false)
            // A thrown error, such as a timeout, counts as not answering, and only an answer gets
            // a time. For example, 503 gives (false, null) and a 404 after 120 ms gives (true,
            // 120). Services sharing a host write the same key, so the last to finish wins.
            state[sv.host] = ok to (if (ok) (System.currentTimeMillis() - start).toInt() else null)
        }
    }.awaitAll()
}

/** The tools [biz] has connected, into [tl]; why they could not be read, into [toolsNote]. */
internal suspend fun readTools(biz: Business, tl: MutableState<List<BoxConnectors.Service>?>, toolsNote: MutableState<String?>) {
    BoxConnectors.target = biz
    // Only tools marked connected are kept, and a success clears any earlier note.
    when (val a = BoxConnectors.overview()) {
        is BoxConnectors.Answer.Got -> { tl.value = a.value.services.filter { it.connected }; toolsNote.value = null }
        is BoxConnectors.Answer.Failed -> toolsNote.value = a.message
    }
}

internal fun setSystemsChecking(checking: MutableState<Boolean>, v: Boolean) { checking.value = v }
