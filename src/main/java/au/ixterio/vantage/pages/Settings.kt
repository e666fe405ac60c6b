/*
 * Draws the settings screen as two panes: a scrolling list of topics on the left and the chosen
 * topic's content on the right. The topic list is the Topic entries filtered by whether a business
 * is open. The chosen topic is remembered per business, so switching business starts again at the
 * first topic of group 1. TopicBody maps a topic to its groups; the groups that hold their own
 * state load in LaunchedEffects keyed on the business and write into remembered state, which
 * redraws them. Pages for picking a number or booking a call are pushed onto PageStack, and their
 * callbacks pop back.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.DigiAccount
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Cloud
import au.ixterio.vantage.net.CloudLine
import au.ixterio.vantage.net.CloudPhone
import au.ixterio.vantage.net.CloudSettings
import au.ixterio.vantage.net.CloudShelf
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.B3ToggleRow
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.SetGroup
import au.ixterio.vantage.ui.SetHead
import au.ixterio.vantage.ui.SetLine
import au.ixterio.vantage.ui.SetRow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.update.Updates

/**
 * Settings: the topics down the side, the chosen one beside them. [b] is the open business, or
 * null when opened from the lobby; [back] returns to the lobby. [signInAgain] signs a box
 * business in again with its three keys.
 */
@Composable
fun SettingsPage(b: Business?, signInAgain: () -> Unit = {}, back: () -> Unit = {}) {
    // Topics that need a business are left out in the lobby; quotes are IxteRio's.
    val topics = Topic.entries.filter { t ->
        when (t) {
            // Connected tools and phones need an open business, so they are left out in the lobby.
            Topic.Connected, Topic.Phones -> b != null
            // In the lobby b?.id is null, so quotes are hidden there too.
            Topic.Quotes -> b?.id == "ixterio"
            else -> true
        }
    }
    // Keyed on the business id, so a new business starts at the first topic in group 1. first()
    // needs at least one group-1 topic to survive the filter and throws otherwise.
    var topic by remember(b?.id) { mutableStateOf(topics.first { it.group == 1 }) }
    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.width(sdp(240f)).fillMaxHeight().verticalScroll(rememberScrollState())
                .padding(start = sdp(20f), top = 32.dp + sdp(30f), end = sdp(12f), bottom = sdp(24f)),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Only the lobby gets a way back from this pane.
            if (b == null) {
                Row(
                    Modifier.press { back() }.padding(bottom = sdp(12f)),
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    SF("chevron.left", 13.5f * s, Look.ink3)
                    T("Lobby", Look.inter(13.5f, W.Medium), Look.ink3)
                }
            }
            T("Settings", Look.inter(24f, W.Bold, -0.5f), Look.ink, Modifier.padding(bottom = sdp(14f)))
            // A gap goes in only where a topic's group differs from the one before it; groups 1,
            // 1, 2 get a single gap, before the third.
            topics.forEachIndexed { i, t ->
                // A gap between the groups of topics.
                if (i > 0 && topics[i - 1].group != t.group) Box(Modifier.padding(top = sdp(12f)))
                // The chosen topic gets the rule background and heavier, darker text.
                val on = t == topic
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (on) Look.rule else Look.paper, RoundedCornerShape(9.dp))
                        .press { topic = t }
                        .padding(horizontal = sdp(10f), vertical = sdp(8f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SF(t.icon, 13f * s, if (on) Look.ink else Look.ink3)
                    T(t.title, Look.inter(13.5f, if (on) W.Semibold else W.Medium), if (on) Look.ink else Look.ink2, maxLines = 1)
                }
            }
        }
        // The content pane takes the remaining width and scrolls separately from the topic list.
        Box(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.widthIn(max = sdp(760f)).fillMaxWidth()
                    .padding(start = sdp(28f), top = 32.dp + sdp(30f), end = sdp(28f), bottom = sdp(32f))
            ) {
                // The business and the sign-in callback pass through unchanged, and each topic
                // decides what to show when b is null.
                TopicBody(topic, b, signInAgain)
            }
        }
    }
}

/** What one topic shows. */
@Composable
private fun TopicBody(topic: Topic, b: Business?, signInAgain: () -> Unit) {
    when (topic) {
        Topic.Connected -> {
            // The title says this business when none is open.
            SetHead("Connected tools", "What ${b?.name ?: "this business"} reads from its tools.",
                actions = SettingsComposables.connectorsHeadButton)
            if (b != null) ConnectedGroup(b)
            // The setup call group shows only for a box business.
            if (b != null && b.isBox) SetupCallGroup()
        }
        Topic.Usage -> {
            SetHead("Usage", "The AI sign-in the agents use.")
            ClaudeLoginUsageGroup("Settings")
        }
        Topic.Quotes -> QuotesTopic(b)
        Topic.Phones -> {
            SetHead("Phones and devices")
            // Signing in again with the three keys applies only to a box business.
            if (b != null && b.isBox) SetGroup("This computer") {
                SetRow("Sign in again", "With your three keys: the box's address, its secret key and your licence key.") {
                    MiniPill("Sign in again", "key", onClick = signInAgain)
                }
            }
            // The cloud phone line shows only for businesses whose id starts with cloud-.
            if (b != null && b.id.startsWith("cloud-")) CloudPhoneGroup(b)
        }
        Topic.Appearance -> {
            SetHead("Appearance")
            SetGroup { SettingsComposables.lookRows(this) }
        }
        Topic.Opening -> {
            SetHead("Opening")
            SetGroup {
                SettingsComposables.startInRow(this)
                SettingsComposables.refreshRow(this)
            }
        }
        Topic.Notifications -> {
            SetHead("Notifications")
            SetGroup { SettingsComposables.notificationToggles(this) }
        }
        Topic.Privacy -> {
            SetHead("Privacy and lock")
            SetGroup { SettingsComposables.marginsToggle(this) }
            // The same account group appears under Privacy and under About; the flag only picks
            // which log-out function it calls.
            AccountGroup(first = true)
        }
        Topic.Shortcuts -> {
            SetHead("Shortcuts")
            SetGroup { SettingsComposables.shortcutRows(this) }
        }
        Topic.About -> {
            SetHead("About")
            SetGroup { SettingsComposables.aboutLines(this) }
            UpdatesGroup()
            SetGroup("Help") {
                SetRow("Call or write to us", "Your box's setup and your licence.") {
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                        SettingsComposables.phoneIcon()
                        SettingsComposables.mailIcon()
                    }
                }
            }
            AccountGroup(first = false)
        }
        Topic.Advanced -> {
            SetHead("Advanced")
            AddressesGroup()
        }
    }
}

/** The tools that are connected, each with how it is reading. */
@Composable
private fun ConnectedGroup(b: Business) {
    // Holds null while the box is being asked and a list once it answers. It is keyed on the
    // business, so a switch goes back to asking.
    var tools by remember(b.id) { mutableStateOf<List<BoxConnectors.Service>?>(null) }
    LaunchedEffect(b.id) {
        // Points BoxConnectors at this business before the overview is requested.
        BoxConnectors.setTarget(b)
        // Only connected services are kept. A null overview or null services list becomes an empty
        // list, so it reads as nothing connected rather than still asking.
        tools = openToolOverview()?.services?.filter { it.connected }.orEmpty()
    }
    SetGroup("Connected") {
        val list = tools
        // A service with no health reads as fine. Any other health shows its trouble text, or its
        // renew word when there is no trouble text.
        when {
            list == null -> SetLine("Asking your box\u2026", "")
            list.isEmpty() -> SetLine("Nothing is connected yet", "")
            else -> list.forEach { sv ->
                SetLine(sv.name, if ((sv.health ?: "ok") == "ok") "Reading fine" else sv.trouble ?: sv.renewWord)
            }
        }
    }
}

/** Log in, or log out of the account this computer uses. */
@Composable
private fun AccountGroup(first: Boolean) {
    val scope = rememberCoroutineScope()
    SetGroup("Account") {
        // Which row shows depends on whether DigiAccount has a session.
        if (DigiAccount.session == null) {
            SetRow("Not logged in", "Log in to connect one-click tools and pair boxes.") {
                SettingsComposables.logInButton()
            }
        } else {
            SetRow("Logged in") {
                BQuiet("Log out") {
                    // The two log-out calls are the same; each topic keeps its own.
                    scope.launch { if (first) topicBodyLogOutFirst() else topicBodyLogOutSecond() }
                }
            }
        }
    }
}

/** Checks for a new version now. */
@Composable
private fun UpdatesGroup() {
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    SetGroup("Updates") {
        SetRow(
            "Check for updates",
            if (Updates.state is Updates.State.Ready) "A new version is ready. Restart to update." else null,
        ) {
            BQuiet(if (checking) "Checking\u2026" else "Check now") {
                // Taps while a check is running are ignored.
                if (checking) return@BQuiet
                checking = true
                scope.launch {
                    // finally resets the button even when the check fails or the page goes away.
                    try { checkUpdatesLater(Updates) } finally { checking = false }
                }
            }
        }
    }
}

/** The evaluator's and Pulse's addresses, each saved and checked. */
@Composable
private fun AddressesGroup() {
    val scope = rememberCoroutineScope()
    // Both addresses start from the saved ones, read once when the group first draws; typing
    // changes only this copy until Save and check is pressed.
    val evaluator = remember { mutableStateOf(Addresses.evaluator) }
    val evCheck = remember { mutableStateOf("") }
    val pulse = remember { mutableStateOf(Addresses.pulse) }
    val pulseCheck = remember { mutableStateOf("") }
    SetGroup("Service addresses") {
        // Index 0 is the quoting server and 1 is Pulse. The check receives both address-and-result
        // pairs along with the index of the row that was tapped.
        listOf(Triple("Quoting server", evaluator, evCheck), Triple("Pulse", pulse, pulseCheck)).forEachIndexed { k, (title, address, check) ->
            SetRow(title, check.value.ifEmpty { null }) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
                    SettingsField(address.value, Modifier.width(sdp(260f))) { address.value = it }
                    BQuiet("Save and check") {
                        scope.launch { runConnectsChecks(k, evaluator, evCheck, pulse, pulseCheck) }
                    }
                }
            }
        }
    }
}

/**
 * The cloud phone line: its state, and the settings that the assistant answering it uses. Only
 * the changed settings are sent.
 */
@Composable
private fun CloudPhoneGroup(b: Business) {
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // The draft, the last-saved settings and the line are keyed on the business, so switching
    // business starts them empty.
    val d = remember(b.id) { mutableStateOf<CloudSettings?>(null) }
    val saved = remember(b.id) { mutableStateOf<CloudSettings?>(null) }
    val line = remember(b.id) { mutableStateOf<CloudLine?>(null) }
    LaunchedEffect(b.id) {
        try {
            // One call returns both the line and its settings. The draft and the saved copy start
            // equal, so Save does nothing until something is edited.
            val (l, st) = CloudPhone.get(b)
            line.value = l; d.value = st; saved.value = st
        } catch (e: Exception) {
            // A failed load leaves the line and settings null, so the group shows only the problem
            // text.
            problem.value = Cloud.words(e)
        }
    }
    SetGroup("Phone line") {
        line.value?.let { l ->
            SetLine("Line", listOfNotNull(l.number, l.status).joinToString(" \u00b7 "))
            l.problem?.let { SetLine("Problem", it) }
            // A line with no number gets one from the numbers on offer.
            if (l.number == null && CloudShelf.mayRegister(b)) SetRow("Number", "Customers call the line on a number of its own.") {
                BQuiet("Get a number", "plus") {
                    PageStack.push("Settings") {
                        CloudNumbersPage(b) {
                            // After a number is picked, the line is read again to get its new
                            // number; if that read fails, the old line stays. The page goes back
                            // at once, without waiting for the read.
                            scope.launch { runCatching { line.value = CloudPhone.get(b).first } }
                            PageStack.back()
                        }
                    }
                }
            }
        }
        val cur = d.value
        val was = saved.value
        // The editing rows need both copies, so none are drawn before the load answers or after it
        // fails.
        if (cur != null && was != null) {
            // Every edit makes a new copy of the draft and leaves saved alone, so the two can be
            // compared at Save.
            B3ToggleRow("Answer calls", "Off lets the line ring through to you.", cur.on) { d.value = cur.copy(on = !cur.on) }
            SetRow("Greeting") { SettingsField(cur.greeting, Modifier.width(sdp(320f))) { d.value = cur.copy(greeting = it) } }
            SetRow("Hours") { SettingsField(cur.hours, Modifier.width(sdp(320f))) { d.value = cur.copy(hours = it) } }
            SetRow("Pass calls to", "A number to transfer to; empty keeps every call with the assistant.") {
                // An emptied field is stored as null, which keeps every call with the assistant.
                SettingsField(cur.transferTo.orEmpty(), Modifier.width(sdp(220f))) { d.value = cur.copy(transferTo = it.ifEmpty { null }) }
            }
            Row(Modifier.padding(top = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                BPrimary(if (saving.value) "Saving\u2026" else "Save", "checkmark", onClick = {
                    if (!saving.value && cur != was) scope.launch {
                        saveCloudSettings(b, cur.changes(was), saving, problem, note, d, saved, line)
                    }
                })
                note.value?.let { T(it, Look.inter(12.5f), Look.ink3) }
            }
        }
        problem.value?.let { T(it, Look.inter(12.5f, W.Medium), Look.bad, Modifier.padding(top = sdp(8f))) }
    }
}

/**
 * The setup call for a box business: the tools in its plan, and booking the call where they are
 * connected with you, free for a first business.
 */
@Composable
private fun SetupCallGroup() {
    var plan by remember { mutableStateOf(SetupPlan.load()) }
    // With no stored plan, the group draws nothing.
    val p = plan ?: return
    val tools = p.picked.map { SetupPlan.name(it) }
    SetGroup("Setup call") {
        SetRow(
            if (p.booked != null) "Booked for ${ConnectCall.`when`(p.booked)}" else "Book your Connect call",
            if (p.first) "Free for your first business." else "${SetupPlan.dollars(SetupPlan.price(tools.size))} inc GST.",
        ) {
            BQuiet(if (p.booked != null) "Move it" else "Book") {
                PageStack.push("Settings") {
                    // The booking page receives the tool names, whether the call is free and the
                    // price; its callback gets the chosen slot.
                    ConnectCallPage(tools, p.first, SetupPlan.price(tools.size)) { slot ->
                        SetupPlan.save(p.copy(booked = slot.start))
                        // The plan is reloaded from the store after saving, so the row shows the
                        // booking as it was kept.
                        plan = SetupPlan.load()
                        PageStack.back()
                    }
                }
            }
        }
    }
}

/** A one-line text field in a settings row. */
@Composable
private fun SettingsField(text: String, modifier: Modifier = Modifier, set: (String) -> Unit) {
    // A bordered single-line field on the sheet colour with an accent cursor; its width comes from
    // the caller's modifier.
    BasicTextField(
        text, set,
        modifier
            .background(Look.sheet, RoundedCornerShape(8.dp))
            .border(1.dp, Look.rule2, RoundedCornerShape(8.dp))
            .padding(horizontal = sdp(10f), vertical = sdp(7f)),
        textStyle = Look.inter(13.5f, color = Look.ink), singleLine = true,
        cursorBrush = SolidColor(Look.accent),
    )
}
