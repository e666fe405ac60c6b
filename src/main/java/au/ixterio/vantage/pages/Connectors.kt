/*
 * Lists a business's connectable tools and lets each be connected, opened or disconnected, always
 * against that business's box. ConnectorsPage points BoxConnectors at the business, fetches the
 * overview or the sample, and refetches whenever its round counter changes. ToolList groups the
 * services and ToolRow shows each one's state and buttons. connectTool hands OneClickFlow both a
 * way to push ConnectPage on PageStack and the changed callback. ToolPage loads a tool's view or
 * payments and handles the two-press Disconnect, and every changed callback ends in round++, so
 * the list refetches afterwards.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.ConnectLink
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.S
import au.ixterio.vantage.ui.SetLine
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** The sample overview while `VANTAGE_CONNECTORS_SAMPLE` is set; null otherwise. */
val connectorsSample: BoxConnectors.Overview?
    get() = if (Sample.on) Sample.overview else null

/** Opens the Connectors section of the business that is open. */
fun openConnect() {
    Nav.go(PanelSection.Connectors)
}

/**
 * Connects [kind] for [b]: the one-click tools through the browser, the others on their connect
 * page. [changed] runs once it is connected.
 */
fun connectTool(b: Business, kind: String, changed: () -> Unit) {
    // The target is set before the flow starts, so connector calls reach this business's box.
    BoxConnectors.setTarget(b)
    OneClickFlow.connect(
        kind,
        steps = {
            PageStack.push("Connectors") {
                // When the connect page reports done, it is popped before changed runs, so the
                // list refreshes with the page already gone.
                ConnectPage(kind) {
                    PageStack.back()
                    changed()
                }
            }
        },
        done = changed,
    )
}

/**
 * The tools a business can connect, grouped as the box files them, each with its state. A
 * connected tool opens its latest view; the others connect.
 */
@Composable
fun ConnectorsPage(b: Business) {
    // Every connector call goes to this business's box.
    BoxConnectors.setTarget(b)
    // Keyed by business id, so switching business drops the old answer and shows the asking line
    // again; null means no answer yet.
    var got by remember(b.id) { mutableStateOf<BoxConnectors.Answer<BoxConnectors.Overview>?>(null) }
    // A counter whose only job is to restart the fetch below; Refresh, Try again and every changed
    // callback bump it.
    var round by remember { mutableStateOf(0) }
    LaunchedEffect(b.id, round) {
        // While the sample is on, the box is never asked; otherwise the answer is Got or Failed.
        got = connectorsSample?.let { BoxConnectors.Answer.Got(it) } ?: BoxConnectors.overview()
    }
    // Null both while asking and after a failure, which holds back the effects below and the
    // Refresh pill.
    val overview = (got as? BoxConnectors.Answer.Got)?.value
    // A vantage://connect?tool= link opens that tool's connect page once the list is in.
    LaunchedEffect(overview, ConnectLink.pending) {
        // Runs again when the overview or the pending link changes. ConnectLink.take gets the
        // loaded overview and yields a kind to connect, or null.
        val o = overview ?: return@LaunchedEffect
        ConnectLink.take(o)?.let { kind -> connectTool(b, kind) { round++ } }
    }
    // The "open" sample starts on the first connected tool.
    LaunchedEffect(overview != null) {
        // Keyed on whether an overview exists, so it runs when the first one arrives and not on
        // refresh. It pushes nothing if a page is already open.
        if (Sample.startOpen && PageStack.pages.isEmpty()) {
            overview?.services?.firstOrNull { it.connected }?.let { sv ->
                PageStack.push("Connectors") { ToolPage(b, sv) { round++ } }
            }
        }
    }
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = (1480f * S).dp).fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 32.dp)
        ) {
            PageHeader(b.name, "Connectors") {
                if (overview != null) MiniPill("Refresh", "arrow.clockwise") { round++ }
            }
            // Three states: no answer yet, a failure with its message and Try again, or the tool
            // list.
            when (val g = got) {
                null -> T("Asking your box\u2026", Look.inter(14f), Look.ink3, Modifier.padding(top = sdp(14f)))
                is BoxConnectors.Answer.Failed -> {
                    PageSentence(g.message, modifier = Modifier.padding(top = sdp(10f)))
                    Row(Modifier.padding(top = sdp(14f))) {
                        PillButton("Try again", "arrow.clockwise") { round++ }
                    }
                }
                is BoxConnectors.Answer.Got -> ToolList(b, g.value) { round++ }
            }
        }
    }
}

/** Every tool under its heading: the market's own first, elsewhere last. */
@Composable
private fun ToolList(b: Business, o: BoxConnectors.Overview, changed: () -> Unit) {
    // Counts connected services across the whole overview, including any that no heading lists.
    val on = o.services.count { it.connected }
    // The sweep interval is cut to whole minutes, so 7.5 reads 7.
    PageSentence(
        if (on == 0) "Nothing is connected yet. Connect a tool and its figures show here."
        else "${JW.count(on, "tool is", "tools are")} connected. Vantage reads them every ${o.sweepMinutes.toInt()} minutes.",
        modifier = Modifier.padding(top = sdp(10f)),
    )
    // Headings come in the order groups returns for the country; only the heading of each pair is
    // used here.
    for ((heading, _) in BoxConnectors.groups(o.country)) {
        // Each service goes under the heading its group matches, ordered by the rank of its kind;
        // a service matching no heading is not listed.
        val tools = o.services.filter { BoxConnectors.group(it, o.country) == heading }
            .sortedBy { BoxConnectors.rank(it.kind) }
        // A heading with no tools is skipped, title included.
        if (tools.isEmpty()) continue
        T(heading, Look.inter(12.5f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(26f), bottom = sdp(8f)))
        BCard(0f, Modifier.widthIn(max = sdp(900f))) {
            // Dividers go between rows only, inset from the start to clear the logo.
            tools.forEachIndexed { i, sv ->
                if (i > 0) Box(Modifier.padding(start = sdp(64f)).fillMaxWidth().height(1.dp).background(Look.rule))
                ToolRow(b, sv, changed)
            }
        }
    }
}

/** One tool: its logo, name and what it gives, its state, and Connect or Open. */
@Composable
private fun ToolRow(b: Business, sv: BoxConnectors.Service, changed: () -> Unit) {
    // The browser state comes from OneClickFlow by kind, and outranks what the box says about the
    // tool.
    val waiting = OneClickFlow.waiting.containsKey(sv.kind)
    val problem = OneClickFlow.problems[sv.kind]
    // Healthy means connected with health missing or "ok"; any other health word, such as
    // "expired", leaves it connected but not healthy.
    val well = sv.connected && (sv.health ?: "ok") == "ok"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = sdp(20f), vertical = sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ConnectorLogo(sv.kind, sdp(30f))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T(sv.name, Look.inter(14.5f, W.Semibold), Look.ink, maxLines = 1)
            T(ToolLibrary.line(sv), Look.inter(12.5f), Look.ink3, maxLines = 2)
            // The first match wins: a one-click problem in red, then waiting for the browser, then
            // Connected with the account ("Connected · Shop"), then trouble or renewWord in
            // warning colour. If both of those are null, or the tool isn't connected, the word is
            // null and no status row is drawn.
            val (word, tint) = when {
                problem != null -> problem to Look.bad
                waiting -> "Finish signing in in your browser." to Look.ink2
                well -> (listOfNotNull("Connected", sv.account).joinToString(" \u00b7 ")) to Look.good
                sv.connected -> (sv.trouble ?: sv.renewWord) to Look.warn
                else -> null to Look.ink3
            }
            if (word != null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(sdp(6f)).background(tint, CircleShape))
                T(word, Look.inter(12.5f, W.Medium), tint, maxLines = 3)
            }
        }
        if (sv.connected) {
            // A connected tool that isn't healthy offers Sign in again when signedIn is set and
            // New key otherwise; both run connectTool.
            if (!well) PillButton(if (sv.signedIn) "Sign in again" else "New key", "arrow.clockwise") { connectTool(b, sv.kind, changed) }
            // Open shows for every connected tool, healthy or not.
            MiniPill("Open", "chevron.right") { PageStack.push("Connectors") { ToolPage(b, sv, changed) } }
        } else {
            PillButton("Connect", "link") { connectTool(b, sv.kind, changed) }
        }
    }
}

/**
 * A connected tool: its latest view (headline, facts and rows), or its latest payments, what it
 * can do for Vantage, and Disconnect.
 */
@Composable
fun ToolPage(b: Business, sv: BoxConnectors.Service, changed: () -> Unit) {
    // These three are keyed by kind, so another tool starts blank; working and sure are not keyed.
    var view by remember(sv.kind) { mutableStateOf<BoxConnectors.ServiceView?>(null) }
    var payments by remember(sv.kind) { mutableStateOf<BoxConnectors.Payments?>(null) }
    var loaded by remember(sv.kind) { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    var sure by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(sv.kind) {
        // The target is set before loading so both calls reach b's box.
        BoxConnectors.setTarget(b)
        view = if (Sample.on) Sample.view(sv.kind) else BoxConnectors.view(sv.kind)
        // Payments are asked for only when there is no view, and loaded is set after both, so the
        // asking line stays until the last answer is in.
        if (view == null) payments = if (Sample.on) Sample.payments(sv.kind) else BoxConnectors.payments(sv.kind)
        loaded = true
    }
    val guide = BoxConnectors.guides[sv.kind]
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.CenterVertically) {
        ConnectorLogo(sv.kind, sdp(42f))
        Column(Modifier.weight(1f)) {
            T(sv.name, Look.inter(24f, W.Bold, -0.5f), Look.ink)
            // Nulls are left out of the join, so with no account the line is just the guide's
            // gives text.
            T(listOfNotNull(guide?.gives, sv.account).joinToString(" \u00b7 "), Look.inter(13.5f), Look.ink3)
        }
    }
    Column(Modifier.widthIn(max = sdp(760f)).padding(top = sdp(22f)), verticalArrangement = Arrangement.spacedBy(sdp(16f))) {
        val v = view
        val p = payments
        // A view wins over payments; the last branch means neither came back.
        when {
            !loaded -> T("Asking your box\u2026", Look.inter(14f), Look.ink3)
            v != null -> {
                BCard(20f) {
                    T(v.value, Look.inter(30f, W.Bold, -0.8f), Look.ink)
                    T(v.label, Look.inter(13f), Look.ink3)
                    v.facts.forEach { (label, value) -> SetLine(label, value) }
                }
                BCard(0f) {
                    // A view with no rows shows its own empty text, or "Nothing yet." when that
                    // text is empty.
                    if (v.rows.isEmpty()) T(v.empty.ifEmpty { "Nothing yet." }, Look.inter(13.5f), Look.ink3,
                        Modifier.padding(horizontal = sdp(20f), vertical = sdp(16f)))
                    v.rows.forEach { r ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = sdp(20f), vertical = sdp(12f)),
                            horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                T(r.title, Look.inter(14f, W.Semibold), Look.ink, maxLines = 2)
                                // Detail, time and badge are joined with a middle dot, nulls
                                // skipped; the line turns red only when tone is "bad".
                                val detail = listOfNotNull(r.detail, r.at?.let { JW.`when`(it) }, r.badge).joinToString(" \u00b7 ")
                                if (detail.isNotEmpty()) T(detail, Look.inter(12.5f), if (r.tone == "bad") Look.bad else Look.ink3, maxLines = 2)
                            }
                            r.amount?.let { T(it, Look.inter(13.5f, W.Semibold), Look.ink) }
                        }
                    }
                }
            }
            p != null -> BCard(0f) {
                SetLine("Today", JW.total(p.today))
                SetLine("This week", JW.total(p.week))
                // The waiting and failed counts show only when above zero.
                if (p.waiting > 0) SetLine("Waiting", "${p.waiting}")
                if (p.failed > 0) SetLine("Failed", "${p.failed}")
                p.payments.forEach { x ->
                    SetLine(listOfNotNull(x.who, x.at?.let { JW.`when`(it) }, x.status).joinToString(" \u00b7 "), JW.money(x.amount, x.currency, true))
                }
            }
            else -> T("${sv.name} has nothing to show yet.", Look.inter(13.5f), Look.ink3)
        }
        // What the tool lets Vantage do, unless the bare sample is on.
        val can = if (Sample.bare) emptyList() else (sv.can ?: BoxConnectors.can[sv.kind].orEmpty())
        // sv.can from the box wins over the built-in list for the kind; with neither, or with the
        // bare sample, no card appears.
        if (can.isNotEmpty()) BCard(0f) {
            can.forEach { c ->
                SetLine(c.label, when {
                    c.here -> "Yes"
                    c.state == "yes" -> "Through ${c.viaName ?: c.via}"
                    else -> c.why ?: c.needs ?: "Not yet"
                })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
            BQuiet(if (working.value) "Disconnecting\u2026" else if (sure) "Press again to disconnect" else "Disconnect ${sv.name}") {
                // Presses during a disconnect are ignored.
                if (working.value) return@BQuiet
                // The first press only asks; the second disconnects.
                if (!sure) { sure = true; return@BQuiet }
                working.value = true
                scope.launch {
                    // disconnectService gets the shared working flag and a callback that pops this
                    // page and then refreshes the list.
                    disconnectService(sv, { PageStack.back(); changed() }, working)
                }
            }
        }
    }
}
