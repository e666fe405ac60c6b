/*
 * Builds the screens that report on the user's box: a status home page, cards for the box, its
 * devices and its data, and full-screen covers for a refused or foreign device. The status page
 * and devices card read the box through BoxClient (the /connectors and /devices paths), accept
 * only a status code of 200, parse the JSON reply, and keep the result in remembered Compose state
 * that a LaunchedEffect fills. Reachability and the box's state come from BoxWatch. BoxStatusHome
 * keys its effect on a round counter that it also hands to each connect button, so a finished
 * connection triggers a fresh read. connectTool sends a tool either to the mail sheet or to
 * OneClickFlow, and the pages it pushes on PageStack go back first and then call the caller's
 * done.
 */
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
import au.ixterio.vantage.shell.PageStack
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import au.ixterio.vantage.ui.BCard
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.style.TextAlign
import au.ixterio.vantage.net.BoxConnection
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.ui.BPrimary

// Counts spelled out for the status sentence; larger counts fall back to digits.
private val numberWords = listOf("No", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten")

/** Status page: is the box reachable, what still needs connecting, and what it runs. */
@Composable
fun BoxStatusHome(b: Business) {
    // Round counter: each increment re-keys the LaunchedEffect below. Refresh and any finished
    // connection from a ConnectButton both bump it.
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
            // The reply is a status code and a body of bytes. A null reply or a non-200 code
            // returns early and leaves the previous set untouched.
            val (code, out) = BoxClient.get("/connectors") ?: return@runCatching
            if (code != 200) return@runCatching
            val root = Json.parseToJsonElement(out.toString(Charsets.UTF_8)).obj
            // An entry counts only when its "connected" flag is exactly true and it has a "kind".
            // For example, services
            // [{kind:"x",connected:true},{kind:"y",connected:false},{connected:true}] gives {"x"}.
            connected.value = root.list("services").filter { it.bool("connected") == true }
                .mapNotNull { it.str("kind") }.toSet()
        }
    }
    // Read on every composition. It stays null until a probe has found the box, and only its
    // sources list is used below.
    val reach = BoxWatch.found

    // Filtering SetupPlan.all keeps that list's order rather than the order the user picked in,
    // and drops any saved pick it does not list. With no saved plan, picks is empty.
    val picks = SetupPlan.all.filter { it in (SetupPlan.load()?.picked ?: emptyList()) }
    // Picked tools not in the connected set. Until /connectors answers, every pick counts as
    // waiting.
    val waiting = picks.filter { it !in connected.value }
    // Only State.Fine counts as reachable. Every other state turns both the sentence and the
    // status dot to "not answering".
    val fine = BoxWatch.state == BoxWatch.State.Fine
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = sdp(52.0f), vertical = sdp(34.0f)).widthIn(max = sdp(1480.0f))
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = sdp(40.0f)), verticalAlignment = Alignment.CenterVertically) {
            // The date uses Australian English: full weekday, unpadded day number and full month
            // name.
            T(
                LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale("en", "AU"))),
                Look.inter(13.5f, W.Medium), Look.ink3,
            )
            Spacer(Modifier.weight(1f))
            BQuiet("Refresh", "arrow.clockwise") { round.value++ }
        }
        // The order of cases matters: an unreachable box wins, so a box that is not fine never
        // reports its waiting tools.
        val sentence = when {
            !fine -> "Your box is not answering right now. Check Tailscale is on and connected."
            waiting.isEmpty() -> "Your box is running, and this device is connected to it."
            else -> {
                // For example, 3 waiting gives "Three tools wait", 1 gives "One tool waits", and
                // 12 falls past the word list and shows "12 tools wait".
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
                // The empty message depends on whether anything was picked at all.
                if (waiting.isEmpty()) {
                    T(
                        if (picks.isEmpty()) "Nothing needs you. Tools you add later fill in their own pages."
                        else "Nothing needs you. Every tool you picked is connected.",
                        Look.inter(15.0f), Look.ink3, Modifier.heightIn(min = sdp(66.0f)))
                }
                // The index goes down to the button, so only the first row gets the primary
                // Connect. Hairlines separate rows but never lead the list.
                waiting.forEachIndexed { i, k ->
                    if (i > 0) BHairline()
                    // Tools with no entry in keyTime show 15 minutes.
                    val mins = SetupPlan.keyTime[k] ?: 15
                    // Mail kinds get a fixed phrase; other kinds use SetupPlan.gives. Empty parts
                    // are dropped before joining, so an empty gives yields just "about 15 min"
                    // with no stray separator.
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
                // With no saved pass, the address line is empty. The 19dp start padding equals the
                // 9dp dot plus the 10dp gap above, so the address lines up with the status text.
                T(BoxPass.load()?.address ?: "", TextStyle(fontSize = (12.5f * s).sp, fontFamily = FontFamily.Monospace), Look.ink3,
                    Modifier.padding(start = 19.dp, top = sdp(6.0f)))
                val running = reach?.sources ?: emptyList()
                // The heading appears only when the box reports at least one source; each source
                // becomes one RunRow.
                if (running.isNotEmpty()) {
                    T("What it runs", Look.inter(12.5f, W.Medium), Look.ink3,
                        Modifier.padding(top = sdp(22.0f), bottom = sdp(4.0f)))
                    running.forEach { RunRow(it) }
                }
            }
        }
    }
}

/** Route a connectCard tool tap to the right surface:
 *    • mail (gmail/icloud/outlook) → the MailConnectSheet
 *    • everything else → OneClickFlow, which pushes the ConnectPage for the tool.
 *      `done` closes the business page. */
fun connectTool(b: Business, kind: String, back: String = "Home", done: () -> Unit) {
    // Maps a tool kind to its mail provider; "outlook" becomes "microsoft". Any other kind gives
    // null and takes the else branch.
    val mailProvider = mapOf("gmail" to "gmail", "icloud" to "icloud", "outlook" to "microsoft")[kind]
    // The mail target is set before the sheet is pushed. When the sheet finishes, it pops itself
    // and only then calls done.
    if (mailProvider != null) { Mail.setTarget(b); PageStack.push(back) { MailConnectSheet(mailProvider) { PageStack.back(); done() } } }
    else {
        // The connector target is set before OneClickFlow starts, mirroring Mail.setTarget above.
        BoxConnectors.setTarget(b)
        // Hand the tool to OneClickFlow; its callback opens the ConnectPage, `done` is passed through.
        OneClickFlow.connect(kind, {
            // This uses the same back-then-done order as the mail branch; `back` is passed through
            // to PageStack.push.
            PageStack.push(back) { ConnectPage(kind) { PageStack.back(); done() } }
        }, done)
    }
}

/**
 * BoxDevicesCard — the box and the devices on it.
 * The device list is read from the box when the card is shown and is kept
 * only in memory.
 */
@Composable
fun BoxDevicesCard(b: Business) {
    // Null means not read yet or the read failed; failed tells the two apart. Each Triple holds
    // the shown name, the app label and whether the row is this device.
    var devices by remember { mutableStateOf<List<Triple<String, String, Boolean>>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the list is read once each time the card enters composition. It is never
    // refreshed while the card is shown.
    LaunchedEffect(Unit) {
        // A null reply, a non-200 code or any exception while parsing all end as null.
        devices = runCatching {
            val r = BoxClient.get("/devices") ?: return@runCatching null
            if (r.first != 200) return@runCatching null
            val obj = Json.parseToJsonElement(String(r.second)).obj
            obj.list("devices").map {
                // An app of "jot" is labelled "Vantage Pocket"; any other value, or a missing one,
                // is labelled "Vantage".
                val app = it.str("app")
                Triple(
                    it.str("name") ?: "A device",
                    if (app == "jot") "Vantage Pocket" else "Vantage",
                    it.bool("you") == true,
                )
            }
        }.getOrNull()
        // Set only after the read ends. That is why null devices with failed still false means the
        // read is in progress.
        failed = devices == null
    }
    BCard(20f) {
        T("Your box", Look.inter(15f, W.Bold), Look.ink)
        Line("Business", b.name)
        Line("Box address", BoxPass.load()?.address.orEmpty())
        Line("This device", BoxClient.deviceName())

        T(
            "Devices on your box",
            Look.inter(12.5f, W.Medium),
            Look.ink3,
            Modifier.padding(top = sdp(14f), bottom = sdp(4f)),
        )
        val list = devices
        // Failure is checked before loading, since both have a null list. An empty list renders
        // nothing under the heading.
        when {
            list == null && failed -> T(
                "Your box did not answer. Check Tailscale is on, then come back to this page.",
                Look.inter(13f), Look.ink3)
            list == null -> T("Reading the list from your box…", Look.inter(13f), Look.ink3)
            else -> list.forEach { (name, kind, you) ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = sdp(6f)),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    T(name, Look.inter(13.5f, W.Medium), Look.ink,
                        Modifier.weight(1f))
                    T(
                        if (you) "$kind · this device" else kind,
                        Look.inter(13.5f), Look.ink3)
                }
            }
        }
    }
}

// Card that explains the user's box data and offers to copy it.
@Composable
fun BoxDataCard(b: Business) {
    BCard(20.dp) {
        T("Your data", Look.inter(15f, W.Bold), Look.Ink)
        T(
            "Nothing is deleted. Your box keeps everything, and you can copy it any time.",
            Look.inter(14f),
            Look.Ink2,
            Modifier.padding(top = sdp(6f), bottom = sdp(12f))
        )
        // The copying itself is left to CopyData.
        CopyData(b)
    }
}

// One labelled row: a fixed-width label followed by its value.
@Composable
private fun Line(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = sdp(6f))
    ) {
        // The fixed 160 width on the label lines up the values of consecutive rows.
        T(
            label,
            Look.inter(13.5f),
            Look.Ink3,
            Modifier.width(sdp(160f))
        )
        T(
            value,
            Look.inter(13.5f, W.Medium),
            Look.Ink
        )
    }
}

/** Covers the screen when the licence lapsed or this device was taken off the box.
 *  Shows nothing when [b] is another business than the connected one, or in any other state. */
@Composable
fun BoxRefusedCover(b: Business?, signInAgain: () -> Unit) {
    // Remembered once for as long as this cover stays composed, so a later change of connected
    // business is not seen here.
    val own = remember { BoxConnection.business()?.id }
    // Returns only when both ids are known and differ. A null business or an unknown own id still
    // falls through to the state check.
    if (b != null && own != null && b.id != own) return
    val state = BoxWatch.state
    // Only Lapsed and Removed show the cover; every other state renders nothing.
    if (state != BoxWatch.State.Lapsed && state != BoxWatch.State.Removed) return
    val lapsed = state == BoxWatch.State.Lapsed
    // The scope belongs to the cover, so a pending poll is cancelled if the cover leaves
    // composition.
    val scope = rememberCoroutineScope()
    Box(
        Modifier.fillMaxSize()
            .background(Look.paper)
            // Swallows taps so nothing underneath the cover reacts.
            .press(false, onClick = remember { {} }),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(sdp(520f))
                .bSurface(22f)
                .padding(sdp(34f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
        ) {
            Box(
                Modifier.size(sdp(52f))
                    .background(Look.rule, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) { BoxIcon(if (lapsed) "pause.fill" else "laptopcomputer.slash", 20f, Look.ink2) }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                DotWord(
                    if (lapsed) "Licence ended" else "Taken off your box",
                    if (lapsed) Look.warn else Look.bad,
                    true,
                )
                T(
                    if (lapsed) "Vantage is paused" else "This device was removed from your box",
                    Look.inter(32f, W.Black, -0.9f), Look.ink,
                )
                T(
                    if (lapsed) BoxSignIn.Failure.LicenceLapsed.message
                    else "This device was taken off your box. Connect again with your three keys.",
                    Look.inter(15f), Look.ink2,
                )
            }
            // A lapsed licence offers copying, re-checking and signing in again. A removed device
            // offers only Connect again, which reuses the same signInAgain callback.
            if (lapsed) {
                T(
                    "Nothing is deleted. Your box keeps everything, and you can copy it any time.",
                    Look.inter(14f), Look.ink2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    CopyData(b)
                    PillButton(
                        "Check again", "arrow.clockwise",
                        onClick = remember(scope) { { scope.launch { BoxWatch.poll() } } },
                    )
                }
                BHairline()
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    T(
                        "Been given a new licence key? Sign in again with your three keys.",
                        Look.inter(12.5f), Look.ink3, Modifier.weight(1f),
                    )
                    MiniPill("Sign in again", "key", onClick = signInAgain)
                }
            } else {
                PillButton("Connect again", "arrow.right", true, true, signInAgain)
            }
        }
    }
}

/** A different business's box owns this device now. */
@Composable
fun BNoMultiBusiness() {
    // The cover has no state and no actions; it only explains the situation.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(sdp(520f))
                .bSurface(r = 20.dp)
                .padding(sdp(34f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(sdp(52f))
                    .background(Look.bad.copy(alpha = 0.09f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) { BoxIcon("building.2.slash", 20f, Look.bad) }
            T("This device belongs to another business", Look.inter(28f, W.Black, -0.8f), Look.ink)
            T(
                BoxSignIn.Failure.WrongDevice.message, Look.inter(14.5f), Look.ink2,
                align = TextAlign.Center,
            )
            T(
                "That business's box is not changed or cancelled by this restriction.",
                Look.inter(13f), Look.ink2, align = TextAlign.Center,
            )
            T("Talk to Kestrel support for a device move.", Look.inter(12.5f), Look.ink3)
        }
    }
}

/** Connect button for one tool; variant 0 is shown as the primary action.
 *  A finished connection bumps [round]. */
@Composable private fun ConnectButton(business: Business, deviceKey: String, variant: Int, round: MutableState<Int>) {
    // The lambda is remembered per business and tool. When the connection finishes, it bumps
    // round, which re-runs the status page's connector read.
    val go = remember(business, deviceKey) { { connectTool(business, deviceKey) { round.value++ } } }
    // Any variant other than 0 is drawn as the quiet button.
    when (variant) {
        0 -> BPrimary("Connect", "link", onClick = go)
        else -> BQuiet("Connect", "link", onClick = go)
    }
}

/** Starts copying the business data unless a copy is already running,
 *  clearing the previous result and failure first. */
private fun startCopy(
    scope: kotlinx.coroutines.CoroutineScope,
    copying: androidx.compose.runtime.MutableState<Boolean>,
    failed: androidx.compose.runtime.MutableState<Boolean>,
    copied: androidx.compose.runtime.MutableState<java.io.File?>,
    business: Business
) {
    // This guard keeps a second tap from starting a parallel copy while one is running.
    if (copying.value) return
    copying.value = true
    // The old failure and file are cleared before launching, so a stale result does not show while
    // the new copy runs.
    failed.value = false
    copied.value = null
    scope.launch { copyBoxData(business, copied, failed, copying) }
}

/** What a waiting tool's row offers: its connect button, the first one primary. */
@Composable private fun needRowDetails(b: Business, kind: String, index: Int, round: MutableState<Int>) =
    ConnectButton(b, kind, index, round)

/** One thing the box runs: its name and what it gives, greyed when it is off. */
@Composable private fun RunRow(source: au.ixterio.vantage.net.BoxFound.Source) {
    Row(Modifier.padding(vertical = sdp(4.0f)), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both the dot colour and the name colour follow source.on. The detail text is left out
        // entirely when it is empty.
        Box(Modifier.size(7.dp).background(if (source.on) Look.good else Look.ink3, CircleShape))
        T(source.name, Look.inter(13.5f, W.Medium), if (source.on) Look.ink else Look.ink3)
        if (source.detail.isNotEmpty()) T(source.detail, Look.inter(12.5f), Look.ink3)
    }
}
