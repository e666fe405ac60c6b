/*
 * Runs the Agents section for one business: a roster of rooms and agents beside the chat of the
 * open room, plus pages for group settings and for a single agent. Lists come from AgentsStore,
 * reloaded on entry and every five seconds; the chat pane polls its own room through
 * chatPaneRefresh and writes into snapshot state that the composables read. The open room id lives
 * in one MutableState, set through agentsPageSetOpenId so AgentWatch knows which room is on
 * screen. Actions launch coroutines that call ChatApi or the picture and file helpers and report
 * problems as text.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.SideEffect
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.AgentWatch
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.House
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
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
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/* ───────── Roster ───────── */

/** One room row of what the box sends; its fields carry the names of [Room]'s. */
internal fun JsonObject.room(): Room = Room(
    id = str("id").orEmpty(),
    title = str("title").orEmpty(),
    kind = str("kind") ?: "direct",
    memberIds = strings("members"),
    lastText = str("lastText"),
    lastSenderId = str("lastSenderId"),
    lastTs = dbl("lastTs") ?: 0.0,
    unread = int_("unread") ?: 0,
    busy = bool("busy") ?: false,
    waitingTitle = str("waitingTitle"),
    waitingTs = dbl("waitingTs"),
    askingTitle = str("askingTitle"),
    askingTs = dbl("askingTs"),
    emoji = str("emoji"),
    avatarVersion = dbl("avatarVersion"),
    topicTitle = str("topicTitle"),
    topicBy = str("topicBy"),
    topicCreated = dbl("topicCreated"),
    topicClosed = dbl("topicClosed"),
    maxTurns = int_("maxTurns"),
    thinking = str("thinking"),
)

/** Opens the room [id] and tells the watcher which room is being read. */
internal fun agentsPageSetOpenId(openId: MutableState<String?>, id: String?) {
    // Both writes go together so AgentWatch.viewing matches the room the pane shows; null closes
    // the pane and lets alerts for every room through again.
    openId.value = id
    AgentWatch.viewing = id
}

/** Sends a JPEG to be an agent's or a room's picture; true when it was kept. */
internal suspend fun putPicture(path: String, jpeg: ByteArray): Boolean = try {
    // With no agents address the exception lands in the catch below, so the result is false rather
    // than an error.
    val base = AgentsApi.base ?: throw IllegalStateException()
    val headers = mapOf("Authorization" to "Bearer " + House.key, "Content-Type" to "image/jpeg")
    // Only a 2xx status counts as kept; any thrown error, such as no reply, also gives false.
    Http.send("PUT", Http.join(base, path), headers, jpeg, 60L).first in 200..299
} catch (e: Exception) {
    false
}

/** Saves a group room's name, members and turn limit as the settings page is left. Nothing is
 *  sent for a deleted room, or when nothing changed. */
internal fun saveGroupSettings(
    deleted: MutableState<Boolean>,
    room: Room,
    pickable: List<Agent>,
    title: MutableState<String?>,
    chosen: SnapshotStateList<String>,
    turns: MutableState<String?>,
) {
    // A room deleted from its own settings page is not written back.
    if (deleted.value) return
    // A blank name keeps the old one; "  Team  " is saved as "Team".
    val name = title.value?.trim()?.takeIf { it.isNotEmpty() } ?: room.title
    // A pick stays only if the agent is still pickable or already a member, and an empty result
    // keeps the old members, so the room is never saved with nobody. Example: chosen [a, x], a
    // pickable, x neither gives [a].
    val members = chosen.filter { id -> pickable.any { it.id == id } || id in room.memberIds }.ifEmpty { room.memberIds }
    // An empty or non-numeric field keeps the old limit.
    val max = turns.value?.trim()?.toIntOrNull() ?: room.maxTurns
    // List equality is order-sensitive, so the same members in a new order count as a change.
    if (name == room.title && members == room.memberIds && max == room.maxTurns) return
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    GlobalScope.launch {
        // A failed PATCH is dropped without a message, and the store reloads only after it
        // succeeded.
        runCatching {
            ChatApi.request("PATCH", "rooms/${room.id}", buildJsonObject {
                put("title", name)
                putJsonArray("members") { members.forEach { add(JsonPrimitive(it)) } }
                // With no limit at all, the field is left out of the body.
                if (max != null) put("maxTurns", max)
            })
            AgentsStore.load()
        }
    }
}

/** Fetches an attachment into the cache and opens it; the problem in words, or "" when it opened. */
internal suspend fun saveAndOpen(f: Att): String {
    // A cache miss fetches the bytes and asks the cache again; a failed fetch and a second miss
    // give different messages.
    val file = ChatFiles.cached(f) ?: run {
        ChatFiles.bytes(f) ?: return "That file could not be fetched just now."
        ChatFiles.cached(f)
    } ?: return "That file could not be kept on this computer."
    // The open call runs on the IO dispatcher, and any exception from it, such as no app for the
    // type, becomes the message naming the file.
    return withContext(Dispatchers.IO) {
        runCatching { Desktop.getDesktop().open(file) }.fold({ "" }, { "This computer has nothing to open ${f.name} with." })
    }
}

/* ───────── Conversation ───────── */

internal fun chatPaneRoom(room: MutableState<Room?>): Room = room.value!!

/** One message of what the box sends for a room. */
private fun JsonObject.msg(): Msg = Msg(
    id = str("id").orEmpty(),
    senderId = str("from") ?: str("senderId"),
    text = str("text").orEmpty(),
    system = bool("system") ?: false,
    ts = dbl("ts") ?: 0.0,
    openRoom = str("openRoom"),
    card = o("card"),
    choice = o("choice"),
    status = o("status"),
    files = list("files").map { Att(it.str("id").orEmpty(), it.str("name") ?: "file", it.str("kind").orEmpty(), it.int_("size") ?: 0) },
    thought = o("thought")?.let { t -> MsgThought(t.int_("secs") ?: 0, t.strings("notes").ifEmpty { null }, t.str("level")) },
)

/** Reloads the room's messages, who is typing, and its status. */
internal suspend fun chatPaneRefresh(
    messages: SnapshotStateList<Msg>,
    room: MutableState<Room?>,
    typing: MutableState<String?>,
    status: MutableState<JsonObject?>,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    val r = room.value ?: return
    try {
        val j = ChatApi.get("rooms/${r.id}").obj
        val fresh = j.list("messages").map { it.msg() }
        // The list is replaced only when the ids differ or the last message's text changed, so an
        // unchanged poll leaves it alone. Example: same ids, last text "Hel" then "Hello" is
        // replaced.
        if (fresh.map { it.id } != messages.map { it.id } || fresh.lastOrNull()?.text != messages.lastOrNull()?.text) {
            messages.clear(); messages.addAll(fresh)
        }
        typing.value = j.str("typing")
        status.value = j.o("status")
        busy.value = j.bool("busy") ?: false
        // A successful poll clears the previous failure.
        failure.value = null
    } catch (e: Exception) {
        // Any exception keeps the messages already shown and only sets the words.
        failure.value = e.message ?: "The agents can't be reached just now."
    }
}

/** [chatPaneRefresh] for a pane that holds its room for sure. */
internal suspend fun refresh(
    messages: SnapshotStateList<Msg>,
    room: MutableState<Room>,
    typing: MutableState<String?>,
    status: MutableState<JsonObject?>,
    busy: MutableState<Boolean>,
    failure: MutableState<String>,
) {
    // The room is copied into a local nullable state, so nothing the shared refresh does can touch
    // the caller's room.
    val held = mutableStateOf<Room?>(room.value)
    val problem = mutableStateOf<String?>(null)
    chatPaneRefresh(messages, held, typing, status, busy, problem)
    // A null problem becomes "", which this pane treats as no failure.
    failure.value = problem.value ?: ""
}

/** Seconds since the reply began, counted from the later of the two marks. */
internal fun chatPaneLiveSecs(lastSince: MutableState<Double>, replyBegan: MutableState<Long>): Int =
    ((System.currentTimeMillis() - maxOf(lastSince.value.toLong(), replyBegan.value)) / 1000).toInt().coerceAtLeast(0)

/** Types out the next message waiting to be typed. */
internal suspend fun chatPaneNextTyped(typingIDs: SnapshotStateList<String>, typer: Typewriter, messages: SnapshotStateList<Msg>, scope: CoroutineScope) {
    // Only one message types at a time; while the typewriter is busy the queue waits for a later
    // call.
    if (!typer.done) return
    val id = typingIDs.firstOrNull() ?: return
    // The id leaves the queue even if its message has since gone, in which case nothing is typed.
    typingIDs.removeAt(0)
    messages.firstOrNull { it.id == id }?.let { typer.show(it.text) }
}

/** The Agents section: the roster and rooms on the left, the open room on the right. */
@Composable
fun AgentsPage(b: Business) {
    val scope = rememberCoroutineScope()
    // Keyed on the business, so switching business starts with no room open.
    val openId = remember(b.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(b.id) {
        // The store is pointed at this business before loading, so the load reads the right rooms.
        AgentsStore.business = b.id
        AgentsStore.load()
        ClaudeLogin.refresh()
    }
    // Background reload every five seconds; it stops when the business changes or the page leaves
    // composition.
    LaunchedEffect(b.id) { while (true) { delay(5_000); AgentsStore.load() } }
    DisposableEffect(Unit) { AgentsPageViewingDisposer() }
    Column(Modifier.fillMaxSize().padding(top = 32.dp)) {
        ClaudeLoginBar()
        PageHeader(b.name, "Agents") {
            PageButton("Speakers", "hifispeaker.fill") { PageStack.push("Agents") { SpeakerConsole() } }
            PageButton("Agents' sign-in", "person.crop.circle") { ClaudeLogin.open() }
        }
        AgentsStore.problem?.let { PageSentence(it, modifier = Modifier.padding(top = sdp(10f))) }
        Box(bSurface(Modifier.padding(top = sdp(20f), end = sdp(24f), bottom = sdp(24f)).fillMaxSize(), 16f).clip(RoundedCornerShape(16.dp))) {
            Row(Modifier.fillMaxSize()) {
                Roster(b, openId, scope)
                // The open room is looked up in the store on each composition, so if it vanishes
                // after a reload the placeholder shows again.
                val room = AgentsStore.rooms.firstOrNull { it.id == openId.value }
                // key gives each room its own ChatPane state; without it, ChatPane's unkeyed
                // remembers, such as the draft, would carry over to the next room.
                if (room != null) androidx.compose.runtime.key(room.id) { ChatPane(room) { agentsPageSetOpenId(openId, null) } }
                else Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    T(if (AgentsStore.loaded) "Pick a room or an agent." else "Asking the agents…", Look.inter(14f), Look.ink3)
                }
            }
        }
    }
}

/**
 * Left column: rooms in RoomLastTsDescending order with the open one highlighted, then agents and
 * guests, where a name opens a direct room and About opens the agent's page.
 */
@Composable
private fun RowScope.Roster(b: Business, openId: MutableState<String?>, scope: CoroutineScope) {
    Column(Modifier.width(sdp(300f)).fillMaxHeight().verticalScroll(rememberScrollState()).padding(sdp(14f)),
        verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
        T("Rooms", Look.inter(12f, W.Semibold), Look.ink3)
        // sortedWith makes a sorted copy, so the store's own list order is untouched.
        AgentsStore.rooms.sortedWith(RoomLastTsDescending<Any>()).forEach { r ->
            Column(Modifier.fillMaxWidth().background(if (r.id == openId.value) Look.rule else Look.paper, RoundedCornerShape(8.dp))
                .press { agentsPageSetOpenId(openId, r.id) }.padding(sdp(8f))) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T((r.emoji?.let { "$it " } ?: "") + r.title, Look.inter(13.5f, W.Semibold), Look.ink, Modifier.weight(1f), maxLines = 1)
                    // The unread count shows only above zero; below, a room shows its question if
                    // it has one, else its last message text.
                    if (r.unread > 0) T("${r.unread}", Look.inter(12f, W.Bold), Look.accent)
                }
                (r.question?.first ?: r.lastText)?.let { T(it, Look.inter(12.5f), Look.ink3, maxLines = 1) }
            }
        }
        Spacer(Modifier.padding(top = sdp(10f)))
        T("Agents", Look.inter(12f, W.Semibold), Look.ink3)
        (AgentsStore.agents + AgentsStore.guests).forEach { a ->
            Row(Modifier.fillMaxWidth().padding(vertical = sdp(4f)), verticalAlignment = Alignment.CenterVertically) {
                // The press launches agentsPageDirectOpen in the page's scope with the agent id
                // and the open-room state.
                T((a.emoji?.let { "$it " } ?: "") + a.name, Look.inter(13.5f), Look.ink,
                    Modifier.weight(1f).press { scope.launch { agentsPageDirectOpen(a.id, openId) } }, maxLines = 1)
                // About pushes the agent's page onto the Agents stack, and its back callback calls
                // PageStack.back.
                T("About", Look.inter(12f, W.Medium), Look.ink3, Modifier.press { PageStack.push("Agents") { AgentPage(b, a) { PageStack.back() } } })
            }
        }
    }
}

/** The open room: its messages, and a line to write with files attached. */
@Composable
private fun RowScope.ChatPane(r: Room, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Two holders of the same room: the nullable one for chatPaneRefresh and the close toggle, the
    // non-null one for helpers that need a room for sure.
    val room = remember { mutableStateOf<Room?>(r) }
    val held = remember { mutableStateOf(r) }
    val messages = remember { mutableStateListOf<Msg>() }
    val typing = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val problem = remember { mutableStateOf("") }
    val pending = remember { mutableStateListOf<Att>() }
    val uploading = remember { mutableStateOf(false) }
    // Starts from the room's saved draft, and every keystroke writes back to Drafts, so leaving
    // the room keeps the text.
    val draft = remember { mutableStateOf(Drafts.get(r.id)) }
    val confirmClear = remember { mutableStateOf(false) }
    val gone = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    // Read once from the room's thinking setting; later changes come only from the menu.
    val level = remember { mutableStateOf(ThinkLevel.of(held.value.thinking)) }
    val choosing = remember { mutableStateOf(false) }
    val opened = remember { mutableStateListOf<String>() }
    // The roster's newer copy of the room, once it reloads.
    val current = AgentsStore.rooms.firstOrNull { it.id == r.id } ?: r
    // After each composition both holders take the store's newer copy, so polls and actions see
    // the current title and closed state.
    SideEffect { room.value = current; held.value = current }
    // Polls the room while this pane shows it: 1 second while busy, 3 otherwise, with busy read
    // after each refresh.
    LaunchedEffect(r.id) { while (true) { chatPaneRefresh(messages, room, typing, status, busy, failure); delay(if (busy.value) 1_000 else 3_000) } }
    Column(Modifier.weight(1f).fillMaxHeight().padding(sdp(16f))) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
            T(current.title, Look.inter(16f, W.Bold), Look.ink, Modifier.weight(1f), maxLines = 1)
            if (busy.value) PageButton("Stop", "stop.fill") { scope.launch { stopRoomAndRefresh(held, messages, typing, status, busy, problem) } }
            PageButton(if (current.isClosed) "Reopen" else "Close", null) { scope.launch { chatPaneToggleClosed(room, messages, typing, status, busy, failure) } }
            PageButton(if (confirmClear.value) "Clear for sure" else "Clear", null) {
                // The first press only arms the button; the second clears on the service and then
                // empties the local list.
                if (confirmClear.value) scope.launch { clearRoom(current, confirmClear, note); messages.clear() } else confirmClear.value = true
            }
            // Only group rooms have a settings page.
            if (current.isGroup) PageButton("Settings", "gearshape") { PageStack.push("Agents") { GroupSettingsPage(current) { PageStack.back() } } }
            PageButton("Delete", "trash") { scope.launch { deleteRoom(current, close, gone, note) } }
        }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = sdp(10f)),
            verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            // "you" and "owner" both show as You; a message with no sender gets an empty name.
            messages.forEach { m ->
                val who = m.senderId?.let { id -> if (id == "you" || id == "owner") "You" else AgentsStore.agent(id).name } ?: ""
                Column {
                    // System messages get no sender line and dimmer text.
                    if (!m.system) T(who, Look.inter(12f, W.Semibold), Look.ink3)
                    m.thought?.let { t ->
                        val notes = t.notes.orEmpty()
                        ThinkingLine("Thought", past = Thinking(t.secs, notes, t.level), canOpen = notes.isNotEmpty(), open = m.id in opened) {
                            // opened holds the message ids whose thought notes are unfolded; a
                            // press toggles membership, and only thoughts with notes can open.
                            if (m.id in opened) opened.remove(m.id) else opened.add(m.id)
                        }
                        ThoughtsFold(m.id in opened, notes, false)
                    }
                    T(m.getTextBesideCard(), Look.inter(13.5f), if (m.system) Look.ink3 else Look.ink)
                    // Pressing a file fetches and opens it; the result replaces problem, so a
                    // success clears any earlier message.
                    m.files.forEach { f -> T("📎 ${f.name}", Look.inter(12.5f, W.Medium), Look.accent, Modifier.press { scope.launch { problem.value = saveAndOpen(f) } }) }
                }
            }
            // typing holds an agent id, shown by name; while only busy, the line says "The agent".
            if (busy.value || typing.value != null) {
                ThinkingLine("${typing.value?.let { AgentsStore.agent(it).name } ?: "The agent"} is thinking", canOpen = false, open = false) { }
            }
        }
        // Poll failure, action problem and note each show on their own line when present.
        listOfNotNull(failure.value, problem.value.takeIf { it.isNotEmpty() }, note.value).forEach { T(it, Look.inter(12.5f), Look.bad) }
        if (pending.isNotEmpty()) T(pending.joinToString(" · ") { it.name }, Look.inter(12f), Look.ink3)
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(draft.value, { draft.value = it; Drafts.set(r.id, it) },
                Modifier.weight(1f).background(Look.paper, RoundedCornerShape(10.dp)).padding(sdp(10f)), textStyle = Look.inter(13.5f))
            Box {
                ThinkButton(level.value, choosing.value) { choosing.value = !choosing.value }
                if (choosing.value) androidx.compose.ui.window.Popup(onDismissRequest = { choosing.value = false }) {
                    ThinkMenu(current.title, level.value) { level.value = it; choosing.value = false }
                }
            }
            PageButton(if (uploading.value) "Adding…" else "Attach", "paperclip") {
                // The AWT file dialog is modal, so this press handler waits until it closes; a
                // cancel gives an empty list.
                val d = FileDialog(null as Frame?, "Attach files", FileDialog.LOAD).apply { isMultipleMode = true; isVisible = true }
                val picked = d.files.toList()
                if (picked.isNotEmpty()) scope.launch { uploadPicked(picked, uploading, pending, problem) }
            }
            PageButton("Send", "paperplane.fill") {
                val text = draft.value.trim()
                // Files may go with an empty text, but an empty line with nothing attached sends
                // nothing.
                if (text.isNotEmpty() || pending.isNotEmpty()) scope.launch {
                    try {
                        ChatApi.request("POST", "rooms/${r.id}/messages", buildJsonObject {
                            put("text", text)
                            put("files", JsonArray(pending.map { JsonPrimitive(it.id) }))
                            // The think tag is sent only when the chosen level has one.
                            level.value.tag?.let { put("think", it) }
                        })
                        // Cleared only after the post succeeded, so a failed send keeps both the
                        // draft and the attachments.
                        draft.value = ""; Drafts.set(r.id, ""); pending.clear()
                        // An immediate refresh shows the sent message without waiting for the next
                        // poll.
                        chatPaneRefresh(messages, room, typing, status, busy, failure)
                    } catch (e: Exception) {
                        problem.value = e.message ?: "That did not go."
                    }
                }
            }
        }
    }
}

/** A group room's settings: its picture, name, members and turn limit, saved on leaving. */
@Composable
internal fun GroupSettingsPage(room: Room, done: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Only agents are offered, not guests; saveGroupSettings still keeps any current member id.
    val pickable = AgentsStore.agents
    val title = remember { mutableStateOf<String?>(room.title) }
    val chosen = remember { mutableStateListOf<String>().apply { addAll(room.memberIds) } }
    // Held as text so the field can be empty.
    val turns = remember { mutableStateOf<String?>(room.maxTurns?.toString()) }
    val deleted = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    DisposableEffect(room.id) { GroupSettingsSaveOnDispose(deleted, room, pickable, title, chosen, turns) }
    Column(Modifier.fillMaxSize().padding(top = 32.dp, end = sdp(24f)), verticalArrangement = Arrangement.spacedBy(sdp(12f))) {
        T("‹ Back", Look.inter(13f, W.Medium), Look.ink3, Modifier.press(onClick = done))
        PageHeader(room.title, "Room settings")
        BasicTextField(title.value ?: "", { title.value = it }, Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(10.dp)).padding(sdp(10f)), textStyle = Look.inter(14f))
        T("Who is in the room", Look.inter(12f, W.Semibold), Look.ink3)
        pickable.forEach { a ->
            val on = a.id in chosen
            T((if (on) "✓ " else "   ") + a.name, Look.inter(13.5f), if (on) Look.ink else Look.ink3,
                Modifier.press { if (on) chosen.remove(a.id) else chosen.add(a.id) })
        }
        T("Most turns in a row", Look.inter(12f, W.Semibold), Look.ink3)
        // Non-digits are dropped as typed, so "1a2" becomes "12".
        BasicTextField(turns.value ?: "", { turns.value = it.filter(Char::isDigit) }, Modifier.width(sdp(80f)).background(Look.paper, RoundedCornerShape(10.dp)).padding(sdp(10f)), textStyle = Look.inter(14f))
        // A cancelled or unreadable pick gives null and sends nothing.
        PageButton("Picture", "photo") { pickJpeg()?.let { jpeg -> scope.launch { saveRoomImage(room, jpeg, problem) } } }
        problem.value?.let { T(it, Look.inter(12.5f), Look.bad) }
    }
}

/** An agent's page: its picture, its business, its profile and skills. */
@Composable
internal fun AgentPage(b: Business, agent: Agent, gone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val note = remember { mutableStateOf<String?>(null) }
    val skill = remember { mutableStateOf("") }
    val added = remember { mutableStateListOf<String>() }
    val installing = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(top = 32.dp, end = sdp(24f)), verticalArrangement = Arrangement.spacedBy(sdp(12f))) {
        T("‹ Back", Look.inter(13f, W.Medium), Look.ink3, Modifier.press(onClick = gone))
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
            // floorMod keeps the face index in 0 to 9 even for a negative hash, so -7 gives 3; the
            // Icon picture below uses the same index, so it matches this face.
            IconFace(Math.floorMod(agent.id.hashCode(), 10), agent.id, 56f, true)
            PageHeader(agent.name, b.name)
        }
        agent.connections.forEach { T(it, Look.inter(13f), Look.ink2) }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            PageButton("New picture", "photo") { pickJpeg()?.let { jpeg -> scope.launch { saveAgentImage(agent, jpeg, note) } } }
            PageButton("Icon picture", "face.smiling") {
                scope.launch { AgentPicture.Icon(Math.floorMod(agent.id.hashCode(), 10)).jpeg(agent.id)?.let { saveAgentImage(agent, it, note) } }
            }
            PageButton("Delete its profile", "person.crop.circle.badge.xmark") { scope.launch { deleteAgentProfile(agent, note) } }
            // Removal is offered only for agents that allow it.
            if (agent.canBeDeleted) PageButton("Remove it", "trash") { scope.launch { removeAgent(agent, gone, note) } }
        }
        // Other businesses only; with none, the whole move section is hidden.
        au.ixterio.vantage.data.Businesses.all.filter { it.id != agent.business }.takeIf { it.isNotEmpty() }?.let { others ->
            T("Move to another business", Look.inter(12f, W.Semibold), Look.ink3)
            others.forEach { o -> T(o.name, Look.inter(13.5f), Look.accent, Modifier.press { scope.launch { setAgentBusiness(agent, o, gone, note) } }) }
        }
        T("Install a skill", Look.inter(12f, W.Semibold), Look.ink3)
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(skill.value, { skill.value = it }, Modifier.weight(1f).background(Look.paper, RoundedCornerShape(10.dp)).padding(sdp(10f)), textStyle = Look.inter(13.5f))
            // The trimmed name is marked as installing before installSkill runs, and the callback
            // empties the field.
            PageButton("Install", "arrow.down.circle") { if (skill.value.isNotBlank()) scope.launch { installing.value = skill.value.trim(); installSkill(agent, skill.value.trim(), added, { skill.value = "" }, note, installing) } }
        }
        added.forEach { T("Installed $it", Look.inter(12.5f), Look.ink2) }
        note.value?.let { T(it, Look.inter(12.5f), Look.bad) }
    }
}

/** Asks for a picture file and gives its bytes as a JPEG, or null when none was picked. */
private fun pickJpeg(): ByteArray? {
    // Modal, so this blocks until the dialog closes.
    val d = FileDialog(null as Frame?, "Pick a picture", FileDialog.LOAD).apply { isVisible = true }
    // Cancelled: no files, no picture.
    val f = d.files.firstOrNull() ?: return null
    return runCatching {
        // ImageIO gives null for a format it can't read, and this return leaves pickJpeg with
        // null.
        val img = javax.imageio.ImageIO.read(f) ?: return null
        val rgb = java.awt.image.BufferedImage(img.width, img.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // JPEG has no alpha, so the picture is drawn onto an opaque RGB image with white behind
        // any transparent parts.
        rgb.createGraphics().apply { drawImage(img, 0, 0, java.awt.Color.WHITE, null); dispose() }
        // Any failure while reading or encoding also gives null.
        java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(rgb, "jpg", it) }.toByteArray()
    }.getOrNull()
}
