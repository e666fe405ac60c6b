/*
 * Keeps the machines Pulse watches in Compose-observed state and draws them twice: as a section of
 * rows with a headline count, and as one machine's page with processor, memory, disks and a
 * check-again button. Machines.load fetches the host list and then asks every host in parallel,
 * turning a failed host into a placeholder machine, before publishing list, loaded and trouble.
 * BMachines and MachinePage read that state directly, so they recompose when a load finishes.
 * BMachines starts a throttled load, while the page's button forces one. MachinePage looks its
 * machine up by id in the current list and draws nothing once that id is gone.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.hoursText
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.hoverRow
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// the machines Pulse lists, each asked for on its own; asked again no more
// than once a minute unless forced
object Machines {
    /**
     * Replaced as a whole only when a load succeeds; if the host list fails, the previous list
     * stays on screen beside the trouble text.
     */
    var list by mutableStateOf<List<Machine>>(emptyList())
    /**
     * Becomes true after the first attempt whether it worked or not, which lets BMachines tell "no
     * machines" from "still asking".
     */
    var loaded by mutableStateOf(false)
    /**
     * Set when the host list request fails, and cleared only after every host has been asked.
     */
    var trouble by mutableStateOf<String?>(null)

    /**
     * Time in milliseconds when the last attempt ended; starting at 0 lets the first call through.
     */
    private var lastAsked = 0L
    /**
     * Stops loads from overlapping: a call made while one is running returns at once, even with
     * force, and does not wait for that load.
     */
    private var asking = false

    suspend fun load(force: Boolean = false) {
        coroutineScope {
            if (asking) return@coroutineScope
            // Throttle example: an unforced call 30 s after the last attempt returns without
            // asking; at 61 s it asks again.
            if (!force && System.currentTimeMillis() - lastAsked < 60_000) return@coroutineScope
            asking = true
            try {
                val hosts = Http.json("GET", Http.join(Addresses.pulse, "api/hosts"), timeoutS = 15).obj.list("hosts")
                // Each host is asked in its own async inside this coroutineScope, and awaitAll
                // keeps the results in host-list order.
                list = hosts.map { h ->
                    async {
                        // A host with no id is asked about as an empty string, which is also the
                        // id its row and page use.
                        val id = h.str("id") ?: ""
                        // Any failure of the per-host request becomes null, so one dead host never
                        // fails the whole load; it gets a placeholder built from the host-list
                        // fields and the text "not answering".
                        val rack = runCatching {
                            val enc = URLEncoder.encode(id, "UTF-8")
                            Http.json("GET", Http.join(Addresses.pulse, "api/host?host=$enc"), timeoutS = 30).obj
                        }.getOrNull()
                        // a machine that does not answer is still listed
                        if (rack == null) Machine(id, h.str("label"), h.str("note"), false,
                            "not answering", null, null, null, emptyList(), null, null, null, null, null, null,
                            null, null, null, emptyList(), false, false)
                        else Machine.from(rack, id, h.str("label"), h.str("note"))
                    }
                }.awaitAll()
                trouble = null
            } catch (e: CancellationException) { asking = false; throw e
            } catch (e: Exception) { trouble = "Pulse did not list its machines" }
            // Reached after success or an ordinary failure. On cancellation only asking is reset
            // before rethrowing, so lastAsked is unchanged and the next call is not throttled.
            loaded = true
            lastAsked = System.currentTimeMillis()
            asking = false
        }
    }
}

// The machines section of the glance, and a machine's own page: running state,
// then processor, memory and disks, then a way to check again.

private fun cap(s: String) = if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s

// Decimal (1000-based) sizes, one decimal place below 100.
private fun size(b: Double?): String {
    // A missing size reads as "?".
    if (b == null) return "?"
    val units = listOf("bytes", "KB", "MB", "GB", "TB")
    var v = b; var i = 0
    // Worked example: 1,234,567 bytes becomes 1234.567 KB, then 1.234567 MB, shown as "1.2 MB";
    // 2,000 gives "2.0", shown as "2 KB"; 150e9 gives "150 GB". Anything past TB stays in TB, for
    // example 5000 TB.
    while (v >= 1000 && i < units.lastIndex) { v /= 1000; i++ }
    return when {
        // Below 1000 the byte count is truncated to a whole number.
        i == 0 -> "${v.toLong()} bytes"
        v >= 100 -> "${Math.round(v)} ${units[i]}"
        else -> "%.1f".format(v).removeSuffix(".0") + " ${units[i]}"
    }
}

@Composable
fun BMachines() {
    // Runs each time the section enters composition, but the one-minute throttle turns quick
    // revisits into no-ops.
    LaunchedEffect(Unit) { Machines.load() }
    val list = Machines.list
    Row(Modifier.fillMaxWidth().padding(bottom = sdp(6f)), verticalAlignment = Alignment.Bottom) {
        BSectionTitle("Machines")
        Spacer(Modifier.weight(1f))
        if (list.isNotEmpty()) {
            // Machines that are not set up are left out of the fault count but still count toward
            // the total. Five machines with one silent gives "1 not answering"; with one not set
            // up and none silent it gives "4 of 5 reporting".
            val bad = list.count { !it.reporting && !it.notSetUp }
            val s = if (bad > 0) "$bad not answering" else "${list.count { it.reporting }} of ${list.size} reporting"
            T(s, Look.inter(13f), if (bad > 0) Look.bad else Look.ink3)
        }
    }
    // With nothing listed, the failure text wins, then "none watched" once a load has finished,
    // and otherwise the waiting text.
    if (list.isEmpty()) Box(Modifier.height(sdp(42f)), contentAlignment = Alignment.CenterStart) {
        T(
            Machines.trouble ?: if (Machines.loaded) "Pulse watches no machines yet." else "Asking each one…",
            Look.inter(13.5f), Look.ink3)
    }
    list.forEachIndexed { i, m ->
        if (i > 0) BHairline()
        // The page is pushed with the id rather than the machine object, so after a reload it
        // shows fresh data.
        val go = remember(m) { { PageStack.push("Home") { MachinePage(m.id) } } }
        Row(
            Modifier.fillMaxWidth().heightIn(min = sdp(50f)).hoverRow(onClick = go),
            horizontalArrangement = Arrangement.spacedBy(sdp(11f)), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(sdp(8f)).background(m.tone, CircleShape))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                T(m.name, Look.inter(14.5f, W.Medium), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A fault turns the line amber when the machine is reporting and red when it is
                // not. Machines that are not set up stay grey.
                T(line(m), Look.inter(12.5f),
                    if (m.warning != null && !m.notSetUp) (if (m.reporting) Look.warn else Look.bad) else Look.ink3,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            SF("chevron.right", 9.5f * s, Look.ink3)
        }
    }
}

// What one row says in a single breath: the fault if there is one, otherwise
// memory and the fullest disk.
private fun line(m: Machine): String {
    // The checks run in this order, so "not set up" hides "not answering", and any warning hides
    // the figures.
    if (m.notSetUp) return "Not set up yet"
    if (!m.reporting) return "Not answering"
    m.warning?.let { return cap(it) }
    // Example: memPct 63.4 and a fullest disk at 81.6 give "Memory 63% · disk 82%". cap only
    // uppercases the first character.
    val parts = listOfNotNull(m.memPct?.let { "memory ${Math.round(it)}%" },
        m.fullest?.third?.let { "disk ${Math.round(it)}%" })
    return if (parts.isEmpty()) "Running" else cap(parts.joinToString(" · "))
}

// ── A machine, opened ───────────────────────────────────────────────────────────

@Composable
fun MachinePage(id: String) {
    // If a reload drops this id, the page composes nothing.
    val m = Machines.list.firstOrNull { it.id == id } ?: return

    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }

    // Under two days uptime reads in hours; beyond that in whole days.
    val up = m.uptimeS?.let { if (it >= 172800) "up ${(it / 86400).toInt()} days" else "up ${hoursText(it * 1000)}" }
    // The subtitle joins note, platform and uptime, with uptime only while reporting. 259,200 s
    // reads "up 3 days", and an empty join becomes null.
    PageTop(m.name, listOfNotNull(m.note, m.platform,
        if (m.reporting) up else null).joinToString(" · ").ifEmpty { null }, ComposableSingletonsMachinesKt.`lambda$537858033`)

    Column(Modifier.widthIn(max = sdp(820f)).padding(top = sdp(28f)), verticalArrangement = Arrangement.spacedBy(sdp(16f))) {

        // The sentence up top, with the fault named.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(9.dp).background(m.tone, CircleShape))
            val fault = m.warning?.let { cap(it) }
            // The headline sentence depends first on reporting and set-up state, then on whether
            // there is a fault.
            T(when {
                !m.reporting && m.notSetUp -> "Not set up yet: ${m.error ?: "no report yet"}."
                !m.reporting -> "Not answering. ${fault?.plus(".") ?: ""}"
                fault != null -> "Running, but worth a look: $fault."
                else -> "Running normally."
            }, Look.inter(16f, W.Semibold), Look.ink)
        }

        // Processor, memory and disk blocks appear only for a reporting machine.
        if (m.reporting) {
            // Total processor use, one bar per core, and the five-minute load
            // against the core count.
            Block("Processor") {
                // Example: a cpuTotal of 37.6 shows "38%".
                m.cpuTotal?.let { c ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                        T("${Math.round(c)}%", Look.inter(30f, W.Black, mono = true), Look.ink)
                        T("busy right now", Look.inter(14f), Look.ink2, Modifier.padding(bottom = 5.dp))
                    }
                }
                if (m.cores.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                    m.cores.forEachIndexed { i, v ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.size(22.dp, 54.dp).background(Look.sunk, RoundedCornerShape(3.dp)), contentAlignment = Alignment.BottomCenter) {
                                // The bar height is 54 dp scaled by the core's percentage, clamped
                                // to 0–100, with a 3 dp floor: 50% gives 27 dp and 0.5% gives 3
                                // dp. Cores at 85% or above turn amber.
                                Box(Modifier.fillMaxWidth().height((54f * v.coerceIn(0.0, 100.0) / 100).toFloat().coerceAtLeast(3f).dp)
                                    .background(if (v >= 85) Look.warn else Look.accent, RoundedCornerShape(3.dp)))
                            }
                            T("${i + 1}", Look.inter(10f, W.Medium), Look.ink3)
                        }
                    }
                }
                // Example: a five-minute load of 2.0 on 8 cores reads "About 25%".
                m.load5?.let { l ->
                    val pct = Math.round(l / m.coreCount * 100)
                    T("About $pct% of what it can take.", Look.inter(13f), Look.ink2)
                }
            }

            // Memory in use, and swap when there is any.
            Block("Memory") {
                if (m.hasMem) {
                    // A missing memory percentage draws as 0%.
                    Usage("In use", "${size(m.memUsed)} of ${size(m.memTotal)}", m.memPct ?: 0.0)
                    // Swap is shown only when its total is above zero; missing used swap counts as
                    // zero. For example, 1.5 GB used of 2 GB is 75%, which is amber because the
                    // threshold here is 60.
                    val swapTotal = m.swapTotal?.takeIf { it > 0 }
                    if (swapTotal != null) {
                        val used = m.swapUsed ?: 0.0
                        Usage("Swap", "${size(used)} of ${size(swapTotal)}", used / swapTotal * 100, warnFrom = 60.0)
                    }
                }
            }

            // Every real disk; the root mount reads as "Main disk".
            Block("Disks") {
                // Each entry splits into a name, a pair of used and total sizes, and a percentage
                // that counts as 0 when missing.
                m.realDisks.forEach { (name, sz, pct) ->
                    Usage(if (name == "/") "Main disk" else name, "${size(sz.first)} of ${size(sz.second)}", pct ?: 0.0)
                }
                if (m.realDisks.isEmpty()) T("No disks reported.", Look.inter(13f), Look.ink3)
            }
        }

        // When it last answered, and a way to ask again.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Renders like "3:07 pm": a 12-hour English pattern, then lowercased.
            val seen = m.heard.format(DateTimeFormatter
                .ofPattern("h:mm a", Locale.ENGLISH)).lowercase()
            T("Checked $seen.", Look.inter(12.5f), Look.ink3)
            // The flag is set before launching so the pill reads "Checking…" at once;
            // reloadMachines forces a load and clears the flag when that load returns.
            val onCheck = remember(scope) {
                { checking.value = true; scope.launch { reloadMachines(checking) }; Unit }
            }
            MiniPill(if (checking.value) "Checking…" else "Check again", "arrow.clockwise", onClick = onCheck)
        }
    }
}

// ── blocks and bars ─────────────────────────────────────────────────────────────

@Composable
private fun Block(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A rounded paper card with an eyebrow title, holding one group of readings.
    Column(Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Eyebrow(title)
        content()
    }
}

@Composable
private fun Usage(title: String, detail: String, pct: Double, warnFrom: Double = 85.0) {
    Column(Modifier.widthIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            T(title, Look.inter(14f, W.Medium), Look.ink)
            Spacer(Modifier.weight(1f))
            // The same warnFrom threshold, 85 unless given, colours both the figure and the bar.
            T("${Math.round(pct)}%", Look.inter(13.5f, W.Semibold, mono = true),
                if (pct >= warnFrom) Look.warn else Look.ink2)
        }
        // Example: a track 300 dp wide at 42% fills 126 dp. Values over 100 fill the whole track,
        // and 0 still shows 4 dp.
        BoxWithConstraints(Modifier.fillMaxWidth().height(6.dp).background(Look.sunk, CircleShape)) {
            // The filled part never shrinks below 4 dp.
            Box(Modifier.width(maxOf(4.dp, maxWidth * (minOf(pct, 100.0) / 100).toFloat()))
                .fillMaxHeight().background(if (pct >= warnFrom) Look.warn else Look.accent, CircleShape))
        }
        T(detail, Look.inter(12f), Look.ink3)
    }
}
