/*
 * Builds the Inbox for one business: a left column of mail groups, addresses and message apps; a
 * middle list of mail or conversations with a search box; and a reader for the open item. Every
 * page state is remembered per business id, so switching business starts afresh. Loads go through
 * inboxPageCheckNow, which a LaunchedEffect reruns whenever the group, address, search text or
 * round counter changes, and actions that alter mail bump round to force a reload. OpenMail and
 * Conversation each load their own item and report changes back through a callback.
 */
package au.ixterio.vantage.pages

import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Reloads the mail of the chosen group and address, and the messages beside it. */
internal fun inboxPageCheckNow(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    group: MutableState<String>,
    address: MutableState<String>,
    listing: MutableState<Result<Listing>>,
    seen: MutableState<ReplySeen>,
    msgs: MutableState<MsgListing>,
    q: String = "",
) {
    // A request made while a load is running is dropped; the LaunchedEffect clears the flag first
    // so its own reload is never dropped.
    if (refreshing.value) return
    refreshing.value = true
    // Called from the LaunchedEffect, scope is the effect's own, so a change of group, address,
    // round or search cancels this load.
    scope.launch {
        // An empty address stands for all addresses and is sent as null.
        val got = Mail.listing(group.value, address.value.ifEmpty { null }, q)
        // A load that a newer one replaced while it waited shows nothing.
        ensureActive()
        listing.value = got
        got.onSuccess { l ->
            val needs = l.messages.filter { it.reply }
            // Records, for the address shown, how many listed mails need a reply and the smallest
            // of their at values compared as strings; mails without an at are left out of that
            // smallest.
            seen.value = ReplySeen(address.value.ifEmpty { null }, needs.size, needs.mapNotNull { it.at }.minOrNull())
        }
        // The message apps' listing is refreshed with every mail load; a failure keeps the last
        // one shown.
        Messages.listing().onSuccess { msgs.value = it }
        // Skipped when the load is cancelled; the restarted effect sets the flag back to false
        // itself.
        refreshing.value = false
    }
}

/** The Inbox: mail by group and address, and the messages from the message apps beside it. */
@Composable
fun InboxPage(b: Business) {
    val scope = rememberCoroutineScope()
    // Every state here is keyed on b.id, so opening another business resets the group to reply,
    // clears the search and closes any open mail or conversation.
    val refreshing = remember(b.id) { mutableStateOf(false) }
    val group = remember(b.id) { mutableStateOf("reply") }
    val address = remember(b.id) { mutableStateOf("") }
    // Starts as a failure whose message doubles as the loading sentence until the first load
    // returns.
    val listing = remember(b.id) { mutableStateOf<Result<Listing>>(Result.failure(IllegalStateException("Checking the mail…"))) }
    val seen = remember(b.id) { mutableStateOf(ReplySeen(null, 0, null)) }
    val msgs = remember(b.id) { mutableStateOf(MsgListing(emptyList(), emptyList())) }
    val q = remember(b.id) { mutableStateOf("") }
    val openMail = remember(b.id) { mutableStateOf<String?>(null) }
    val openChat = remember(b.id) { mutableStateOf<String?>(null) }
    // round is only ever incremented; it is a key of the LaunchedEffect below, which is how
    // settings, connecting and sent replies force a reload.
    val round = remember(b.id) { mutableStateOf(0) }
    val problem = remember(b.id) { mutableStateOf<String?>(null) }
    val calls = remember(b.id) { mutableStateOf(false) }
    // Uses the page scope, so a load started by the button or a sent reply is not cancelled by
    // later key changes.
    val checkNow = { inboxPageCheckNow(scope, refreshing, group, address, listing, seen, msgs, q.value) }
    // The targets are set before every load because Mail and Messages are shared objects that
    // build their queries from them.
    LaunchedEffect(b.id, group.value, address.value, round.value, q.value) {
        Mail.target = b
        Messages.targetId = b.id
        // Typing waits for a pause before it asks again.
        if (q.value.isNotEmpty()) delay(300)
        // Clears a guard that a cancelled earlier load may have left set, so this load always
        // runs.
        refreshing.value = false
        inboxPageCheckNow(this, refreshing, group, address, listing, seen, msgs, q.value)
    }
    Column(Modifier.fillMaxSize().padding(top = 32.dp)) {
        PageHeader(b.name, "Inbox") {
            PageButton(if (refreshing.value) "Checking…" else "Check now", "arrow.clockwise") { checkNow() }
            // Leaving settings pops the page and bumps round, so the listing reloads with any new
            // mailbox.
            PageButton("Email settings", "gearshape") { PageStack.push("Inbox") { EmailSettingsPage(b.id, b.name) { PageStack.back(); round.value++ } } }
        }
        val l = listing.value.getOrNull()
        // The hub's count of the reply group, whichever group is shown; else what this list holds.
        val needing = l?.groups?.firstOrNull { it.id == "reply" }?.count ?: seen.value.count
        // Without a listing the sentence is the load's error message; needing 1 reads "1 needs a
        // reply." and needing 3 reads "3 need a reply."
        PageSentence(when {
            l == null -> listing.value.exceptionOrNull()?.message ?: "Checking the mail…"
            !l.connected -> "No mailbox is connected for ${b.name} yet."
            needing > 0 -> "$needing need${if (needing == 1) "s" else ""} a reply."
            else -> "All replied to."
        }, modifier = Modifier.padding(top = sdp(10f)))
        Box(bSurface(Modifier.padding(top = sdp(20f), end = sdp(24f), bottom = sdp(24f)).fillMaxSize(), 16f).clip(RoundedCornerShape(16.dp))) {
            // Before any listing arrives l is null and the panes still show; only a listing that
            // reports no mailbox swaps them for the connect form.
            if (l != null && !l.connected) {
                Box(Modifier.padding(sdp(20f))) { MailConnect(b) { round.value++ } }
                return@Box
            }
            Row(Modifier.fillMaxSize()) {
                // Groups, addresses and message apps.
                Column(Modifier.width(sdp(230f)).fillMaxHeight().verticalScroll(rememberScrollState()).padding(sdp(12f)),
                    verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                    // A group is highlighted only when it is chosen and no conversation or call
                    // pane covers it.
                    l?.groups?.sortedWith(ShownOrderComparator())?.forEach { g ->
                        Pick(g.name, if (g.unread > 0) "${g.unread}" else "${g.count}", group.value == g.id && openChat.value == null && !calls.value) {
                            // Choosing a group closes any open mail, conversation and call pane.
                            group.value = g.id; openMail.value = null; openChat.value = null; calls.value = false
                        }
                    }
                    Pick("Phone calls", null, calls.value) { calls.value = true }
                    // The address filter appears only with more than one address; the empty string
                    // stands for all of them.
                    if (l != null && l.addresses.size > 1) {
                        T("Addresses", Look.inter(12f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(12f)))
                        Pick("All addresses", null, address.value.isEmpty()) { address.value = "" }
                        // An address without a name shows its local part.
                        l.addresses.forEach { a -> Pick(a.name ?: a.local, if (a.unread > 0) "${a.unread}" else null, address.value == a.address) { address.value = a.address } }
                    }
                    T("Messages", Look.inter(12f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(12f)))
                    Messages.live.forEach { app ->
                        val got = msgs.value.app(app)
                        // An app with at least one account gets a row and a leave link per
                        // account; otherwise it gets a link to connect it.
                        if (got != null && got.accounts.isNotEmpty()) {
                            Pick(Messages.name(app), if (got.unread > 0) "${got.unread}" else null, false) {
                                // If the app has no conversations this sets openChat to null, so
                                // the mail list stays shown.
                                openChat.value = msgs.value.conversations.firstOrNull { it.app == app }?.id; openMail.value = null; calls.value = false
                            }
                            got.accounts.forEach { acc ->
                                T("Leave ${acc.label}", Look.inter(11.5f), Look.ink3, Modifier.padding(start = sdp(10f)).press {
                                    // Runs in the page scope; any problem it reports lands in
                                    // problem, shown at the foot of this column.
                                    scope.launch { sendMessageAppsRound(b.id, acc, round, problem) }
                                })
                            }
                        } else T("Connect ${Messages.name(app)}", Look.inter(12.5f), Look.accent, Modifier.padding(vertical = sdp(3f)).press {
                            // Cancelling just pops the page; finishing also bumps round so the new
                            // account is listed.
                            PageStack.push("Inbox") { MessageConnectPage(app, { PageStack.back() }) { PageStack.back(); round.value++ } }
                        })
                    }
                    problem.value?.let { T(it, Look.inter(12f), Look.bad) }
                }
                // The call pane takes the place of both the list and the reader; return@Row skips
                // drawing them.
                if (calls.value) {
                    CallsPane(b, 340f) { calls.value = false }
                    return@Row
                }
                // The list.
                Column(Modifier.width(sdp(340f)).fillMaxHeight().padding(sdp(12f))) {
                    Box(Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(10.dp)).padding(sdp(8f))) {
                        // The hint is drawn under the empty field in the same Box, so it acts as a
                        // placeholder.
                        if (q.value.isEmpty()) T("Search the mail", Look.inter(13f), Look.ink3)
                        // Each edit changes q, a key of the LaunchedEffect, so typing restarts
                        // both the wait and the load.
                        BasicTextField(q.value, { q.value = it }, Modifier.fillMaxWidth(), textStyle = Look.inter(13f), singleLine = true)
                    }
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = sdp(8f)), verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
                        // With a conversation open, the list shows every app's conversations
                        // instead of mail.
                        if (openChat.value != null) {
                            msgs.value.conversations.forEach { c ->
                                Row(Modifier.fillMaxWidth().press { openChat.value = c.id }.padding(sdp(6f))) {
                                    Column(Modifier.weight(1f)) {
                                        T(c.person.shown, Look.inter(13.5f, if (c.unread) W.Bold else W.Medium), Look.ink, maxLines = 1)
                                        // A conversation's short text is shown when present;
                                        // otherwise its last message.
                                        T(c.short ?: c.last.text, Look.inter(12.5f), Look.ink3, maxLines = 1)
                                    }
                                    T(Messages.name(c.app), Look.inter(11.5f), Look.ink3)
                                }
                            }
                        } else l?.messages?.forEach { m ->
                            Column(Modifier.fillMaxWidth().background(if (openMail.value == m.id) Look.rule else Look.paper, RoundedCornerShape(8.dp))
                                .press { openMail.value = m.id }.padding(sdp(8f))) {
                                // Sent mail is labelled by its recipient and received mail by its
                                // sender; with neither it is blank.
                                T(m.sent?.to ?: m.from?.shown ?: "", Look.inter(13.5f, if (m.unread) W.Bold else W.Medium), Look.ink, maxLines = 1)
                                T(m.subject, Look.inter(13f), Look.ink2, maxLines = 1)
                                T(m.gist, Look.inter(12.5f), Look.ink3, maxLines = 1)
                                m.linkLabel?.let { T(it, Look.inter(12f, W.Medium), Look.accent) }
                            }
                        }
                    }
                }
                // The open mail or conversation.
                Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(sdp(16f))) {
                    // A conversation takes precedence over a mail. key(id) gives each opened item
                    // fresh remembered state, so a draft or preview does not carry over to the
                    // next one.
                    openChat.value?.let { id -> androidx.compose.runtime.key(id) { Conversation(id) { checkNow() } } }
                        ?: openMail.value?.let { id -> androidx.compose.runtime.key(id) { OpenMail(id, l?.groups.orEmpty(), l?.address ?: "") { round.value++ } } }
                        ?: T("Pick a mail to read it.", Look.inter(14f), Look.ink3)
                }
            }
        }
    }
}

/**
 * A row in the left column: the label fills the width and the optional count sits at the right; on
 * gives the row the rule background and a heavier weight.
 */
@Composable
private fun Pick(label: String, count: String?, on: Boolean, pick: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(if (on) Look.rule else Look.paper, RoundedCornerShape(8.dp)).press(onClick = pick)
        .padding(horizontal = sdp(8f), vertical = sdp(6f)), verticalAlignment = Alignment.CenterVertically) {
        T(label, Look.inter(13.5f, if (on) W.Semibold else W.Medium), Look.ink, Modifier.weight(1f), maxLines = 1)
        count?.let { T(it, Look.inter(12f), Look.ink3) }
    }
}

/** One mail: read safely, its attachments, teach it its group, reply in house style. */
@Composable
private fun ColumnScope.OpenMail(id: String, groups: List<MailGroup>, from: String, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These states are not keyed on id; the key(id) around the call is what resets them.
    val msg = remember { mutableStateOf<Result<Message>?>(null) }
    val note = remember { mutableStateOf("") }
    val reply = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Reloads only when the id changes.
    LaunchedEffect(id) { msg.value = Mail.message(id) }
    val m = msg.value?.getOrNull()
    // Shows the load error, or Opening…, and draws nothing more until the mail arrives.
    if (m == null) {
        T(msg.value?.exceptionOrNull()?.message ?: "Opening…", Look.inter(13.5f), Look.ink3)
        return
    }
    T(m.item.subject, Look.inter(18f, W.Bold), Look.ink)
    T(listOfNotNull(m.item.from?.let { "From ${it.shown} <${it.email}>" }, m.to?.let { "to ${it.email}" }).joinToString(" "), Look.inter(12.5f), Look.ink3)
    m.check?.let { T(it, Look.inter(12.5f, W.Medium), Look.warn) }
    Spacer(Modifier.padding(top = sdp(10f)))
    // HTML bodies go to EmailDesignText; plain ones are shown as text.
    if (m.html != null) EmailDesignText(m.html) else T(m.text, Look.inter(13.5f), Look.ink)
    // Sizes use whole-kilobyte division, so 1500 bytes shows as 1 KB and anything under 1024 as 0
    // KB. A risk other than none is drawn in the warning colour, and a tap saves and opens the
    // file, with any failure shown in problem.
    m.attachments.forEach { a ->
        T("📎 ${a.name} · ${a.size / 1024} KB" + (a.risk?.let { " · $it" } ?: ""), Look.inter(12.5f), if (a.risk != null && a.risk != "none") Look.warn else Look.ink2,
            Modifier.press { scope.launch { problem.value = Mail.open(m.item.id, a) } })
    }
    // Teaching a group and replying are offered only for received mail, where sent is null.
    if (m.item.sent == null) {
        T("Belongs in", Look.inter(12f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(14f)))
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f))) {
            // all, sent and reply are never offered as places a mail can belong.
            groups.filter { it.id !in setOf("all", "sent", "reply") }.forEach { g ->
                T(g.name, Look.inter(12.5f, if (g.id == m.item.group) W.Bold else W.Medium), if (g.id == m.item.group) Look.ink else Look.accent,
                    Modifier.press { scope.launch { learnMailGroup(m, g.id, changed, note) } })
            }
        }
        if (note.value.isNotEmpty()) T(note.value, Look.inter(12.5f), Look.ink2)
        T("Reply", Look.inter(12f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(14f)))
        // Any edit drops the preview, so Send only appears for a preview of the current text.
        BasicTextField(reply.value, { reply.value = it; preview.value = null },
            Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(10.dp)).padding(sdp(10f)), textStyle = Look.inter(13.5f))
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), modifier = Modifier.padding(top = sdp(8f))) {
            PageButton("Preview", "eye") {
                // A mail with no sender cannot be previewed or replied to.
                val to = m.item.from ?: return@PageButton
                scope.launch {
                    // One leading Re: is stripped before it is added, so Re: Hi stays Re: Hi
                    // rather than becoming Re: Re: Hi. The triple is used below as html, text and
                    // subject.
                    preview.value = HouseEmail.renderAll(reply.value, "Re: ${m.item.subject.removePrefix("Re: ")}", to.email, to.name, from)
                    // A null render says so; a good one clears any earlier problem.
                    problem.value = if (preview.value == null) "The reply could not be laid out just now." else null
                }
            }
            preview.value?.let { p ->
                PageButton("Send", "paperplane.fill") {
                    scope.launch {
                        // Sends the previewed html, text and subject rather than the text box, so
                        // what goes out is what was previewed; on success changed reloads the
                        // listing.
                        Mail.post("mail/reply", buildJsonObject {
                            put("id", JsonPrimitive(m.item.id)); put("html", JsonPrimitive(p.first))
                            put("text", JsonPrimitive(p.second)); put("subject", JsonPrimitive(p.third))
                        }).onSuccess { reply.value = ""; preview.value = null; changed() }.onFailure { problem.value = it.message }
                    }
                }
            }
        }
        preview.value?.let { EmailDesignText(it.first) }
        problem.value?.let { T(it, Look.inter(12.5f), Look.bad) }
    }
}

/** One conversation from a message app, oldest first, with a line to reply. */
@Composable
private fun ColumnScope.Conversation(id: String, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    val thread = remember { mutableStateOf<Result<MsgThread>?>(null) }
    val text = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    // Loads the thread and fills the reply line with the conversation's saved draft, or leaves it
    // empty.
    LaunchedEffect(id) { thread.value = Messages.thread(id); text.value = thread.value?.getOrNull()?.conversation?.draft ?: "" }
    val t = thread.value?.getOrNull()
    if (t == null) {
        T(thread.value?.exceptionOrNull()?.message ?: "Opening…", Look.inter(13.5f), Look.ink3)
        return
    }
    T(t.conversation.person.shown, Look.inter(18f, W.Bold), Look.ink)
    t.conversation.want?.let { T(it, Look.inter(12.5f), Look.ink3) }
    t.messages.forEach { m ->
        Column(Modifier.fillMaxWidth().padding(vertical = sdp(4f)), horizontalAlignment = if (m.ours) Alignment.End else Alignment.Start) {
            T(m.text, Look.inter(13.5f), Look.ink)
            m.problem?.let { T(it, Look.inter(11.5f), Look.bad) }
        }
    }
    Row(Modifier.padding(top = sdp(10f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(text.value, { text.value = it }, Modifier.weight(1f).background(Look.paper, RoundedCornerShape(10.dp)).padding(sdp(10f)), textStyle = Look.inter(13.5f))
        PageButton("Reply", "paperplane.fill") {
            // Blank or whitespace-only text sends nothing.
            val words = text.value.trim()
            if (words.isNotEmpty()) scope.launch {
                Messages.reply(id, words).onSuccess { sent ->
                    thread.value = Result.success(MsgThread(t.conversation, t.messages + sent)); text.value = ""; changed()
                }.onFailure { problem.value = it.message }
            }
        }
    }
    problem.value?.let { T(it, Look.inter(12.5f), Look.bad) }
}
