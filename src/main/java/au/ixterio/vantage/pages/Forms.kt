/*
 * Builds the app's form screens in Compose: a shared two-column page layout with top-bar actions,
 * pill and labelled-field inputs, an email composer with a server-drawn preview, a task form with
 * a live preview, and a client form that searches and checks the ABN register. Each screen keeps
 * its inputs in remembered state holders; save helpers such as moneyItemFormSave, projectFormSave
 * and clientFormSave take those holders as parameters. The save helpers validate the input and set
 * the busy and problem state before launching a coroutine. That coroutine posts to the server,
 * reloads Pulse where it applies, then calls the screen's done callback. LaunchedEffects keyed on
 * typed values restart on every change, so the delay at their start works as a debounce before
 * each lookup or preview request.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.ui.HouseField
import au.ixterio.vantage.data.StateProject
import java.net.URLEncoder
import au.ixterio.vantage.ui.hoverRow
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.bool
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.press
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.SolidColor
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.ui.BHairline
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.int
import au.ixterio.vantage.model.Claims
import au.ixterio.vantage.net.int_
import java.util.Locale
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.obj
import androidx.compose.foundation.layout.FlowRowScope
import au.ixterio.vantage.data.PulseClient
import au.ixterio.vantage.ui.MiniPill
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.snapshots.SnapshotStateList
import au.ixterio.vantage.ui.SF

// Two-column form page: fields on the left, an optional aside on the right, with the
// Save/Cancel(/remove) actions in the top bar.

@Composable
fun FormPage(
  title: String,
  about: String,
  saveTitle: String,
  problem: String?,
  busy: Boolean,
  save: () -> Unit,
  cancel: () -> Unit,
  remove: Pair<String, () -> Unit>? = null,
  aside: (@Composable () -> Unit)? = null,
  hidesCancel: Boolean = false,
  fields: @Composable ColumnScope.() -> Unit,
) {
  // An empty about string is passed on as null. The top bar's buttons are laid out in this order:
  // the optional remove action, Cancel, then Save.
  PageTop(title, about.ifEmpty { null }) {
    // The pair is split into its button label and its action. The archive-style button only
    // appears when a remove pair is given.
    remove?.let { (name, run) -> PageButton(name, "archivebox") { run() } }
    // Screens with no sensible cancel, such as those whose only exit is saving, pass hidesCancel
    // to drop this button.
    if (!hidesCancel) PageButton("Cancel") { cancel() }
    // Taps on the save button are ignored while a save is in progress.
    PageButton(if (busy) "Saving…" else saveTitle, "checkmark", true, remember(busy, save) { { if (!busy) save() } })
  }
  // The problem text sits between the top bar and the columns, and only while it is non-null.
  problem?.let { T(it, Look.inter(13.5f, W.Semibold), Look.bad, Modifier.padding(top = sdp(14f))) }
  // Both the fields column and the aside box take weight 1. The fields column is also capped at
  // 600 scaled units, so it gets at most half the row.
  Row(Modifier.padding(top = sdp(28f)), horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
    Column(Modifier.widthIn(max = sdp(600f)).weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(16f)), content = fields)
    // The box is laid out even when aside is null, so the fields column still keeps only its half
    // of the row instead of stretching.
    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      aside?.invoke()
    }
  }
}

// ═════════════════════════════════════════════════════════════════════════════════════════
// fieldset chrome
// ═════════════════════════════════════════════════════════════════════════════════════════

@Composable
fun <V> PillChoice(label: String, options: List<Pair<String, V>>, value: V, set: (V) -> Unit) {
    // A segmented control: the label sits above a row of pills, one per option, inside a rounded
    // outline.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Eyebrow(label)
        Row(modifier = Modifier.background(Look.paper, CircleShape).border(1.dp, Look.rule2, CircleShape).padding(3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // Each option is a (label, value) pair. A pill counts as selected when its value
            // equals the current value, so duplicate values would highlight more than one pill.
            options.forEach { (w, v) ->
                val on = v == value
                // Pressing a pill calls set with that pill's value even when it is already
                // selected. The caller decides whether that changes anything.
                Box(Modifier.height(30.dp).background(if (on) Look.accent else Color.Transparent, CircleShape).press { set(v) }.padding(horizontal = 13.dp), contentAlignment = Alignment.Center) {
                    // Labels are held to one line so a long label does not make its pill taller
                    // than the 30 dp row.
                    T(w, Look.inter(12.5f, if (on) W.Bold else W.Medium), color = if (on) Look.onAccent else Look.ink2, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Header row: the accent-coloured eyebrow takes all the spare width through weight, which pushes
 * the optional right content to the far edge.
 */
@Composable
private fun PageHead(eyebrow: String, right: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Eyebrow(eyebrow, color = Look.accent, modifier = Modifier.weight(1f))
        if (right != null) right()
    }
}

// ═════════════════════════════════════════════════════════════════════════════════════════
// P7 nearby
// ═════════════════════════════════════════════════════════════════════════════════════════

private data class NearbyPin(val i: Int, val y: Int, val sx: Int, val sy: Int, val ex: Int, val ey: Int)

// Stacks an eyebrow label above a house field.
@Composable
fun LabelledField(
  label: String,
  hint: String,
  text: String,
  set: (String) -> Unit,
  modifier: Modifier = Modifier,
  onSubmit: () -> Unit = {},
) = Column(
  modifier = modifier,
  verticalArrangement = Arrangement.spacedBy(5.dp),
  horizontalAlignment = Alignment.Start,
) {
  Eyebrow(label)
  // onSubmit defaults to a no-op, so only callers that pass one react when the field is submitted.
  HouseField(hint = hint, text = text, set = set, onSubmit = onSubmit)
}

/** Screen for writing an email to the client [c], with a live preview of the drawn email. */
@Composable fun WriteToClient(c: JsonObject, done: () -> Unit) {
    // The base address for every request on this screen: senders, preview and send.
    val ev = Addresses.evaluator
    var subject by remember { mutableStateOf("") }
    var headline by remember { mutableStateOf("") }
    var blurb by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Filled once by the first LaunchedEffect. It stays empty when that request fails.
    var senders by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Sent as the from value in fields(). It is also a key of the preview effect, so changing it
    // redraws the preview.
    var from by remember { mutableStateOf("hello@studio.example") }
    // Holds subject, plain text and HTML in that order. Null means there is nothing to draw yet,
    // and the placeholder text is shown instead.
    var preview by remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds the address the email went to after a successful send. The preview effect clears it on
    // any draft change, so the success line disappears once editing resumes.
    var sent by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // This is the trimmed email from the client record. It is empty when the record has none,
    // which keeps ready false and shows "No email on file" in the top bar.
    val to = str(c, "email")?.trim().orEmpty()
    // The greeting name is the first word of the client's name, used only if it is longer than one
    // character. Otherwise it falls back to the company, then the full name, then "there". For
    // example, "Sam Lee" gives "Sam", but "J Smith" gives "J", which is too short, so the company
    // is used.
    val first = str(c, "name")?.trim()?.split(" ")?.firstOrNull()?.takeIf { it.length > 1 }
        ?: str(c, "company") ?: str(c, "name") ?: "there"
    // Blank lines separate paragraphs. For example, "Hi\n\n\nThanks" splits into "Hi" and
    // "\nThanks", and trimming and filtering turn those into the two paragraphs "Hi" and "Thanks".
    val paragraphs = body.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }
    // Only a recipient, a subject and at least one non-empty paragraph are required. Headline and
    // blurb are optional.
    val ready = to.isNotEmpty() && subject.isNotEmpty() && paragraphs.isNotEmpty()

    // The request body for the email service.
    fun fields() = buildJsonObject {
        // fields() reads the current state each time it is called, so the preview and the send
        // both carry the draft as it stands at that moment.
        put("to", to)
        put("from", from)
        put("firstName", first)
        putJsonArray("paragraphs") { paragraphs.forEach { add(JsonPrimitive(it)) } }
        // The buttons array is always sent, and always empty.
        putJsonArray("buttons") {}
        // Each edit key is left out when its field is empty. The blurb goes out as a one-element
        // array.
        if (subject.isNotEmpty()) put("subjectEdit", subject)
        if (headline.isNotEmpty()) put("headlineEdit", headline)
        if (blurb.isNotEmpty()) putJsonArray("blurbEdit") { add(JsonPrimitive(blurb)) }
    }

    // Keyed on Unit, so this runs once when the screen enters composition. Any failure leaves the
    // list empty.
    LaunchedEffect(Unit) {
        senders = runCatching {
            val r = Http.json("GET", Http.join(ev, "api/email/senders"))
            list(getObj(r), "senders")
        }.getOrDefault(emptyList())
    }
    // Redraws the preview a short pause after the last change to the draft.
    LaunchedEffect(subject, headline, blurb, body, from) {
        // Every change to one of the five keys cancels the running effect and starts this one
        // again. Because of that, a stale success message is cleared and only the last change
        // within 450 ms reaches the preview request.
        sent = null
        // ready is not a key, but it is derived from the keyed values and the fixed recipient, so
        // it is current here.
        if (!ready) { preview = null; return@LaunchedEffect }
        delay(450)
        // The response's subject and text fall back to the typed subject and the joined
        // paragraphs. The HTML falls back to an empty string, which makes the preview show plain
        // text.
        runCatching {
            getObj(Http.json("POST", Http.join(ev, "api/email/preview"), body = fields(), timeout = 25))
        }.onSuccess { o ->
            preview = Triple(
                str(o, "subject") ?: subject,
                str(o, "text") ?: paragraphs.joinToString("\n\n"),
                str(o, "html") ?: "",
            )
            // A successful preview also clears an earlier problem, including a failed send's
            // message. A failure stores the exception message, which may be null.
            problem = null
        }.onFailure { problem = it.message }
    }

    // The title names the company, then the person, then "them". The subtitle shows the recipient
    // address, or a notice when there is none.
    PageTop("Write to ${str(c, "company") ?: str(c, "name") ?: "them"}", if (to.isEmpty()) "No email on file" else to,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PageButton("Close", onClick = done)
                // The send button is hidden until the draft is ready and while a send runs, so a
                // second send cannot start before the first ends.
                if (ready && !busy) {
                    Spacer(Modifier.width(sdp(8f)))
                    PageButton("Send it", "paperplane", primary = true) {
                        // busy is set before the coroutine starts, so the button disappears on the
                        // very next recomposition.
                        busy = true; problem = null
                        scope.launch {
                            runCatching {
                                val r = Http.json("POST", Http.join(ev, "api/email/send"),
                                    body = fields())
                                // The server's sentTo value is shown when present. Otherwise the
                                // typed recipient is shown.
                                sent = str(getObj(r), "sentTo") ?: to
                            }.onFailure { problem = it.message ?: "It did not go." }
                            // busy is reset after both success and failure, which brings the send
                            // button back.
                            busy = false
                        }
                    }
                }
            }
        },
    )
    (sent ?: problem)?.let { T(it, Look.inter(12.5f, W.Semibold), if (sent != null) Look.good else Look.bad, Modifier.padding(top = sdp(14f))) }

    // The same two-column layout as FormPage, but built inline with a 560 cap and no Save/Cancel
    // pair.
    Row(Modifier.padding(top = sdp(28f)), horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
        Column(Modifier.widthIn(max = sdp(560f)).weight(1f), verticalArrangement = Arrangement.spacedBy(13.dp)) {
            LabelledField("Subject", "Tuesday's visit", subject, { subject = it })
            LabelledField("Headline", "Defaults to the subject", headline, { headline = it })
            LabelledField("One line under it", "A short recap and one thing I need from you.", blurb, { blurb = it })
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                T("The message", Look.inter(11.5f, W.Bold), Look.ink2)
                Box(Modifier.fillMaxWidth().heightIn(min = 300.dp).background(Look.paper, RoundedCornerShape(10.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                    // This is a plain multi-line editor. Blank lines in it become paragraph breaks
                    // through the split above.
                    BasicTextField(body, { body = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 280.dp),
                        textStyle = Look.inter(13f, color = Look.ink),
                        cursorBrush = SolidColor(Look.accent2))
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            T("What they will see", Look.inter(12.5f, W.Medium), Look.ink3)
            val p = preview
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(14.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(14.dp)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With no preview yet, the placeholder depends on ready. A ready draft is waiting
                // on the preview request; an unready one still needs a subject and a message.
                if (p == null) T(if (ready) "Drawing it…" else "Fill in a subject and a message", Look.inter(12.5f), Look.ink3)
                else {
                    T(p.first, Look.inter(16f, W.Bold), Look.ink)
                    BHairline()
                    // The HTML design when there is one, otherwise the plain text.
                    if (p.third.isNotEmpty()) EmailDesignText(p.third)
                    else T(p.second, Look.inter(14f), Look.ink2)
                }
            }
            T("Drawn by Acme's quote engine, the same email the Mac sends.", Look.inter(12.5f), Look.ink3)
        }
    }
}

/**
 * Validates the money item form and posts it to Pulse as a new item or an update. It then reloads
 * Pulse and closes the form. All state comes in as holders, so the calling screen sees busy and
 * problem change.
 */
internal fun moneyItemFormSave(
    b: Business,
    scope: CoroutineScope,
    amount: MutableState<String>,
    problem: MutableState<String?>,
    name: MutableState<String>,
    note: MutableState<String>,
    direction: MutableState<String>,
    currency: MutableState<String>,
    recurrence: MutableState<String>,
    day: MutableState<Int>,
    date: MutableState<LocalDate>,
    busy: MutableState<Boolean>,
    start: MoneyDraft,
    done: () -> Unit,
) {
    // Commas and dollar signs are stripped before parsing. For example, "$1,250.50" becomes
    // 1250.5. Text such as "abc" parses to null.
    val a = amount.value.replace(",", "").replace("$", "").toDoubleOrNull()
    // Zero, negative amounts and unparseable text all stop the save here, with a problem message.
    // Nothing is sent in those cases.
    if (a == null || a <= 0) { problem.value = "The amount needs to be a number above zero."; return }
    // A blank name stops the save after the amount check, so an invalid amount is reported first.
    if (name.value.isBlank()) { problem.value = "Give it a name."; return }
    // The note is tagged with the business, unless it is the personal one.
    val n = listOf(note.value.trim(),
        if (b.id == "personal") "" else "#" + b.id).filter { it.isNotEmpty() }.joinToString(" ")
    // This example traces the note built above. A note of "rent" for a business with id "shop"
    // becomes "rent #shop". An empty note under the personal business becomes an empty string.
    val body = buildJsonObject {
        put("name", name.value.trim())
        put("direction", direction.value)
        // The amount is sent as the parsed number, not as the typed text.
        put("amount", a)
        put("currency", currency.value)
        put("recurrence", recurrence.value)
        put("note", n)
        // Monthly items fall on a day of the month, anything else on a date (noon, local time).
        if (recurrence.value == "monthly") put("due_day", day.value)
        else put("due_date", date.value.atTime(12, 0)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }
    // busy and problem change only after validation passes. A rejected form leaves busy as it was.
    busy.value = true; problem.value = null
    // On success busy is not reset, because done() closes the form.
    scope.launch {
        runCatching {
            // An existing item is updated at its own path, a new one is created.
            val s = start.itemId?.let { "api/money/items/$it" } ?: "api/money/items"
            // The steps run in order. If the post or the reload throws, done() is skipped and the
            // failure branch shows the message and re-enables saving.
            Pulse.post(s, body); Pulse.load(); done()
        }.onFailure { problem.value = "Pulse would not save it: ${it.message}"; busy.value = false }
    }
}

private fun Modifier.alpha2(a: Float): Modifier = this.alpha(a)

@Composable
fun TaskForm(managed: List<StateProject>, prefilledProjectId: Int?, done: () -> Unit, startNow: Boolean = true, taskId: Int? = null, initialTitle: String = "") {
    // Each field keeps both its holder and a delegated var. The var is used locally and the holder
    // is passed to TaskPreview, and both read the same state.
    val titleState = remember { mutableStateOf(initialTitle) }; var title by titleState
    val projectIdState = remember { mutableStateOf(prefilledProjectId) }; var projectId by projectIdState
    // An observable list, so editing a step in place recomposes both the step fields and the
    // preview. It starts empty.
    val steps = remember { mutableStateListOf<String>() }
    val startNowState = remember { mutableStateOf(startNow) }; var startNow by startNowState
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Renames an existing task, or creates a new one with its non-empty steps as items,
    // then reloads Pulse and closes the form. Failures are shown as the problem text.
    fun save() {
        // The title is trimmed but not checked for emptiness before it is sent.
        val t = title.trim()
        // Blank steps are dropped and order is kept. For example, ["  A ", "", "B"] becomes ["A",
        // "B"], the same filter TaskPreview uses.
        val wanted = steps.map { it.trim() }.filter { it.isNotEmpty() }
        // busy is set and problem cleared before the coroutine runs, including when it then stops
        // for a missing project.
        busy = true
        problem = null
        scope.launch {
            try {
                // Renaming only sends the title. Project, steps and start choice are ignored for
                // an existing task.
                if (taskId != null) {
                    Pulse.post("api/tasks/$taskId/rename", buildJsonObject {
                        put("title", t)
                    })
                } else {
                    // With no project chosen, the coroutine stops here. It sets the problem,
                    // re-enables saving, and skips the reload and done().
                    val pid = projectId ?: run {
                        problem = "Choose a project."
                        busy = false
                        return@launch
                    }
                    // The task is created first, and its returned id is what the step items and
                    // the status calls attach to.
                    val made = getObj(Pulse.post("api/tasks", buildJsonObject {
                        put("project_id", pid)
                        put("title", t)
                    }))
                    // A response without an id skips the steps and the start. The form still
                    // reloads Pulse and closes.
                    val id = made.int("id")
                    if (id != null) {
                        // Items are posted one at a time in step order. A failure stops the
                        // remaining posts and jumps to the catch, leaving the task and its earlier
                        // items in place.
                        wanted.forEach { st ->
                            Pulse.post("api/items", buildJsonObject {
                                put("task_id", id)
                                put("label", st)
                            })
                        }
                        // The status calls only happen when "Start now" is chosen. They run after
                        // all steps are added.
                        if (startNow) {
                            // The new task is set to paused and then resumed
                            Pulse.post("api/tasks/$id/status", buildJsonObject {
                                put("status", "paused")
                            })
                            Pulse.post("api/tasks/$id/resume")
                        }
                    }
                }
                // The reload and close run only when every preceding post succeeded.
                Pulse.load()
                done()
            } catch (e: Exception) {
                // The message is capitalised and given a full stop. For example, "timeout" becomes
                // "Timeout.", and a missing message becomes "Pulse said no.".
                problem = (e.message ?: "Pulse said no").replaceFirstChar { it.uppercase() } + "."
                busy = false
            }
        }
    }

    // A null taskId means a new task. That choice switches the title, subtitle, project picker,
    // steps, start choice and preview.
    val isNew = taskId == null
    // With one project there is nothing to choose: it is the task's.
    LaunchedEffect(Unit) { managed.singleOrNull()?.let { selectProject(it, projectIdState) } }
    // Renaming passes an empty subtitle, which FormPage turns into none. Only a new task gets the
    // preview aside.
    FormPage(
        if (isNew) "New task" else "Rename the task", if (isNew) "Name the outcome, then the steps." else "",
        "Save", problem, busy, { save() }, done,
        aside = if (isNew) ({ TaskPreview(steps, managed, startNowState, titleState, projectIdState) }) else null,
    ) {
        LabelledField("The outcome", "Add CSV export to the invoices page", title, { title = it })
        // The picker is only shown for a new task with more than one project to choose from.
        if (isNew && managed.size > 1) Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Eyebrow("For which project")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A pill is highlighted when its project id equals the chosen one. Tapping it
                // makes that project the chosen one.
                managed.forEach { p -> MiniPill(p.name, null, projectId == p.id) { selectProject(p, projectIdState) } }
            }
        }
        if (isNew) {
            // Step fields are labelled from 1 and write back to their own index in the list.
            steps.indices.forEach { i -> LabelledField("Step ${i + 1}", "Write the export code", steps[i], { steps[i] = it }) }
            // Adds a blank step. Blank steps are left out of both the preview and the save.
            Row { MiniPill("Add a step", "plus") { steps.add("") } }
            // The choice maps "Start now" to true and "Later" to false, feeding the startNow state
            // read by save() and the preview.
            PillChoice("Start", listOf("Start now" to true, "Later" to false), startNow) { startNow = it }
        }
    }
}

// Preview of how the task will read in Work: title, a summary line and the non-blank steps.
@Composable
private fun TaskPreview(
  steps: SnapshotStateList<String>,
  projects: List<StateProject>,
  startNow: MutableState<Boolean>,
  title: MutableState<String>,
  projectId: MutableState<Int?>,
) {
  // Uses the same trim-and-drop-blank rule as save(), so the preview lists exactly the steps that
  // would be posted.
  val shown = steps.map { it.trim() }.filter { it.isNotEmpty() }
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Eyebrow("In Work it will read")
    Column(
      Modifier
        .fillMaxWidth()
        .background(Look.sunk, RoundedCornerShape(12.dp))
        .padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The dot uses the live colour when the task will start now, and the muted ink otherwise.
        Box(
          Modifier
            .size(7.dp)
            .background(if (startNow.value) Look.live else Look.ink3, CircleShape)
        )
        // The placeholder shows while the title is exactly empty. A title of spaces counts as
        // typed.
        T(
          title.value.ifEmpty { "The outcome" },
          Look.inter(14f, W.Semibold),
          if (title.value.isEmpty()) Look.ink3 else Look.ink,
        )
      }
      // Missing parts are dropped and the rest joined with a middle dot. For example, project
      // "Site" with two steps and start now reads "Site · 0 of 2 steps · running". With no project
      // chosen, the name part is left out.
      T(
        listOfNotNull(
          projects.firstOrNull { it.id == projectId.value }?.name,
          if (shown.isEmpty()) null else "0 of ${shown.size} steps",
          if (startNow.value) "running" else "not started",
        ).joinToString(" \u00b7 "),
        Look.inter(12f),
        Look.ink3,
      )
      // Each step is shown with an empty circle, since a new task has none done.
      shown.forEach { st ->
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          SF("circle", 11f, Look.ink3)
          T(st, Look.inter(13f), Look.ink2)
        }
      }
    }
  }
}

// Picks the given project for the task.
private fun selectProject(p: StateProject, projectId: MutableState<Int?>) {
  projectId.value = p.id
}

@Composable
fun ProjectForm(onDone: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var client by remember { mutableStateOf<Int?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
}

// Creates the project, then sets its description and client when given, and reloads Pulse.
private fun projectFormSave(
    scope: CoroutineScope,
    name: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
    b: Business,
    done: () -> Unit,
    about: MutableState<String>,
    client: MutableState<Int?>
) {
    // The name is trimmed before both the emptiness check and the post.
    val n = name.value.trim()
    if (n.isEmpty()) {
        problem.value = "Give it a name."
        return
    }
    // Saving state is set only once the name passes.
    busy.value = true
    problem.value = null
    scope.launch {
        try {
            // The project is created first. Its id is needed for the description and client calls.
            val made = getObj(Pulse.post("api/projects", buildJsonObject {
                put("name", n)
            }))
            // Claims.add gets the business id and the name right after creation. It runs even if
            // the description or client calls fail afterwards.
            Claims.add(b.id, n)
            // Without an id in the response, the description and client steps are skipped, but the
            // reload and done() still run.
            val id = int_(made, "id")
            if (id != null) {
                // The description is sent only when it has non-space text, and it is sent trimmed.
                if (about.value.isNotBlank()) {
                    Pulse.post("api/projects/" + id + "/describe", buildJsonObject {
                        put("description", about.value.trim())
                    })
                }
                val c = client.value
                // The client is linked only when one was chosen.
                if (c != null) {
                    Pulse.post("api/projects/" + id + "/client", buildJsonObject {
                        put("client_id", c)
                    })
                }
            }
            Pulse.load()
            done()
        } catch (e: Exception) {
            // The check is case-insensitive. Locale.ROOT keeps lowercasing the same on every
            // device locale, for example under Turkish dotted-i rules.
            val exists = e.message?.lowercase(Locale.ROOT)?.contains("project exists") ?: false
            problem.value = if (exists) "There is already a project with that name."
            else "Pulse would not create it: " + e.message
            busy.value = false
        }
    }
}

/**
 * Each get/set pair below reads or writes the value of one client form state holder.
 */
private fun clientFormName(name: MutableState<String>): String = name.value

private fun setClientFormName(name: MutableState<String>, s: String) {
    name.value = s
}

private fun clientFormBusiness(business: MutableState<String>): String = business.value

private fun setClientFormBusiness(business: MutableState<String>, s: String) {
    business.value = s
}

private fun clientFormPhone(phone: MutableState<String>): String = phone.value

private fun setClientFormPhone(phone: MutableState<String>, s: String) {
    phone.value = s
}

private fun clientFormEmail(email: MutableState<String>): String = email.value

private fun setClientFormEmail(email: MutableState<String>, s: String) {
    email.value = s
}

private fun clientFormAbn(abn: MutableState<String>): String = abn.value

private fun setClientFormAbn(abn: MutableState<String>, s: String) {
    abn.value = s
}

private fun clientFormStreet(street: MutableState<String>): String = street.value

private fun setClientFormStreet(street: MutableState<String>, s: String) {
    street.value = s
}

private fun clientFormSuburb(suburb: MutableState<String>): String = suburb.value

private fun setClientFormSuburb(suburb: MutableState<String>, s: String) {
    suburb.value = s
}

private fun clientFormState(state: MutableState<String>): String = state.value

private fun setClientFormState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun clientFormPostcode(postcode: MutableState<String>): String = postcode.value

private fun setClientFormPostcode(postcode: MutableState<String>, s: String) {
    postcode.value = s
}

private fun clientFormProblem(problem: MutableState<String>): String = problem.value

private fun setClientFormProblem(problem: MutableState<String>, s: String) {
    problem.value = s
}

private fun clientFormSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setClientFormSaving(saving: MutableState<Boolean>, z: Boolean) {
    saving.value = z
}

private fun clientFormHits(hits: MutableState<List<JsonObject>>): List<JsonObject> = hits.value

private fun setClientFormHits(hits: MutableState<List<JsonObject>>, list: List<JsonObject>) {
    hits.value = list
}

private fun clientFormLookupNote(lookupNote: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> = lookupNote.value

private fun setClientFormLookupNote(lookupNote: MutableState<Pair<String, Boolean>>, pair: Pair<String, Boolean>) {
    lookupNote.value = pair
}

private fun clientFormAbnNote(abnNote: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> = abnNote.value

private fun setClientFormAbnNote(abnNote: MutableState<Pair<String, Boolean>>, pair: Pair<String, Boolean>) {
    abnNote.value = pair
}

private fun clientFormPicked(picked: MutableState<Boolean>): Boolean = picked.value

private fun setClientFormPicked(picked: MutableState<Boolean>, z: Boolean) {
    picked.value = z
}

// Cancel and save buttons in the client form's page header.
@Composable
private fun RowScope.clientFormTopButtons(
    done: (String?) -> Unit, existingId: String?, scope: CoroutineScope, ev: String?,
    saving: MutableState<Boolean>, problem: MutableState<String>, name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>, business: MutableState<String>, abn: MutableState<String>, street: MutableState<String>, suburb: MutableState<String>, state: MutableState<String>, postcode: MutableState<String>, actor: Map<*, *>,
) {
    // Cancel reports null to the caller, meaning no client was saved. remember keeps the lambda
    // the same while done is unchanged.
    val close = remember(done) { { done(null) } }
    PageButton("Cancel", onClick = close)
    // The label shows progress while saving, then distinguishes a new client from an edit.
    val letter = if (saving.value) "Saving…"
        else if (existingId == null) "Save to Pulse" else "Save changes"
    // The state holders are not keys because they are the same remembered objects on every
    // recomposition. ev is a key because it turns null once the record fails to load.
    val save = remember(scope, existingId, ev, done) {
        { clientFormSave(scope, saving, problem, name, phone, email, business, abn, street, suburb, state, postcode, existingId, ev, actor, done); Unit }
    }
    // The save button stays enabled. clientFormSave itself ignores presses while saving, or when
    // ev is null.
    PageButton(letter, icon = "checkmark", primary = true, onClick = save)
}

private fun pickLookupHit(h: JsonObject, picked: MutableState<Boolean>, hits: MutableState<List<JsonObject>>, lookupNote: MutableState<Pair<String, Boolean>?>, business: MutableState<String>, abn: MutableState<String>, state: MutableState<String>, postcode: MutableState<String>): Unit {
    // picked is set first so the business-name effect, restarted by the name change below, skips
    // one search. Clearing hits closes the match list.
    picked.value = true; hits.value = emptyList(); lookupNote.value = null
    // Register names are title-cased with short words kept low. For example, "NORTHSIDE TILING PTY
    // LTD" becomes "Northside Tiling pty ltd".
    business.value = tidyName(h.str("name") ?: "")
    // The ABN is grouped for display. For example, "12345678901" becomes "12 345 678 901".
    abn.value = fmtAbn(h.str("abn") ?: "")
    // Only fill what the user has not already typed.
    if (state.value.isEmpty()) state.value = h.str("state") ?: ""
    if (postcode.value.isEmpty()) postcode.value = h.str("postcode") ?: ""
}

// Takes the record's address as sender, keeping the current one when the record has none.
private fun useSenderAddress(sd: JsonObject, sender: MutableState<String>): Unit {
    val line = sd.str("address") ?: sender.value
    sender.value = line
}

/* ---------- ClientForm: new or edited client with business-register autofill ---------- */

@Composable
fun ClientForm(existingId: String? = null, onSaved: (String?) -> Unit) {
    // The base address for the record fetch, every lookup and the save.
    val ev = Addresses.evaluator
    // One header map, passed with every request on this screen and with the save.
    val actor = mapOf("X-Pulse-Actor" to "Jordan (Vantage)")

    val name = remember { mutableStateOf("") }
    val business = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val abn = remember { mutableStateOf("") }
    val street = remember { mutableStateOf("") }
    val suburb = remember { mutableStateOf("") }
    // This holds what the State field shows and edits. It is what gets passed wherever the helpers
    // take a state parameter.
    val region = remember { mutableStateOf("") }
    val postcode = remember { mutableStateOf("") }
    // The empty string means no problem here, unlike the nullable problem on the other screens.
    val problem = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val hits = remember { mutableStateOf(listOf<JsonObject>()) }
    val lookupNote = remember { mutableStateOf<Pair<String, Boolean>?>(null) } // text, isError
    val abnNote = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val picked = remember { mutableStateOf(false) } // suppress the search effect after a pick fills the name
    // Once set, the top buttons get a null ev, so saving cannot overwrite the client with the
    // blank form.
    val loadFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Editing an existing client: fetch the live record and prefill the form.
    LaunchedEffect(existingId) {
        // New clients skip the fetch entirely and start blank.
        if (existingId == null) return@LaunchedEffect
        // A fetch or parse failure shows a problem and stops the blank form from being saved.
        runCatching { getObj(Http.json("GET", Http.join(ev, "api/clients/$existingId"), actor)).o("client") }
            .onFailure { loadFailed.value = true; problem.value = "Could not load this client: ${it.message}" }
            .getOrNull()?.let { c ->
                name.value = c.o("person")?.str("name") ?: ""
                // Each missing part of the record becomes an empty string, so fields never hold
                // null.
                phone.value = c.o("person")?.str("phone") ?: ""
                email.value = c.o("person")?.str("email") ?: ""
                business.value = c.o("business")?.str("name") ?: ""
                // Setting the ABN here restarts the ABN check, so an edited client's ABN is
                // checked on load too.
                abn.value = c.o("business")?.str("abn") ?: ""
                (c.o("business")?.o("address")).let { a ->
                    street.value = a?.str("line1") ?: ""; suburb.value = a?.str("suburb") ?: ""
                    region.value = a?.str("state") ?: ""; postcode.value = a?.str("postcode") ?: ""
                }
                // Setting picked keeps the prefilled business name from starting a register
                // search.
                picked.value = true
            }
    }

    // Business name → ABN register name search; pick one to fill the rest.
    LaunchedEffect(business.value) {
        // picked only suppresses one run. It is reset here, so the next edit of the name searches
        // again.
        if (picked.value) { picked.value = false; return@LaunchedEffect }
        val q = business.value.trim()
        // Fewer than three characters clears the matches and the note without a request. For
        // example, "ab" searches nothing.
        if (q.length < 3) { hits.value = emptyList(); lookupNote.value = null; return@LaunchedEffect }
        // Typing again within 300 ms restarts the effect, so only the settled name is searched.
        delay(300)
        // The searching note only appears once the pause has passed.
        lookupNote.value = "Searching the ABN register…" to false
        runCatching {
            // The name is URL-encoded as UTF-8. For example, "tiling co" is sent as "tiling+co".
            getObj(Http.json("GET", Http.join(ev, "api/lookup/abn?name=" + URLEncoder.encode(q, "UTF-8")), actor))
                .list("results")
        }.onSuccess { results ->
            hits.value = results
            // No results gives a neutral note. Any results clear the note so the list speaks for
            // itself.
            lookupNote.value = if (results.isEmpty()) "Nothing on the ABN register by that name." to false else null
        }.onFailure { hits.value = emptyList(); lookupNote.value = "The ABN lookup failed: ${it.message}" to true }
    }

    // ABN typed directly → live check (not-active warning) + fill the empty fields
    LaunchedEffect(abn.value) {
        // Only digits count. For example, "12 345 678 901" has 11 and is checked, while a partly
        // typed ABN clears the note.
        val digits = abn.value.filter { it.isDigit() }
        if (digits.length != 11) { abnNote.value = null; return@LaunchedEffect }
        // The pause lets the user finish editing. A further change restarts the effect before the
        // request goes out.
        delay(250)
        runCatching {
            getObj(Http.json("GET", Http.join(ev, "api/lookup/abn?abn=$digits"), actor)).o("details")
        }.onFailure { abnNote.value = "Could not check that ABN: ${it.message}" to true }
            .onSuccess { d ->
                if (d == null) { abnNote.value = "The register has no record of that ABN." to true; return@onSuccess }
                // A missing active flag counts as not active, so the note is then shown as an
                // error.
                val active = d.bool("active") == true
                val nm = tidyName(d.str("entityName") ?: "")
                val etype = (d.str("entityType") ?: "").lowercase()
                val gst = if (d.str("gst") != null) "registered for GST" else "not registered for GST"
                // For an active business the note reads like "Northside Tiling pty ltd, company ·
                // active · registered for GST". Otherwise "ABN" and the lowercased status replace
                // "active", and the note is flagged as an error. Any GST value at all counts as
                // registered.
                abnNote.value = "$nm, $etype · ${if (active) "active" else "ABN " + (d.str("status") ?: "").lowercase()} · $gst" to (!active)
                // The register only fills State and Postcode when they are empty. Typed values
                // win.
                if (region.value.isEmpty()) region.value = d.str("state") ?: ""
                if (postcode.value.isEmpty()) postcode.value = d.str("postcode") ?: ""
            }
    }

    // postcode → state convenience
    LaunchedEffect(postcode.value) {
        // The state lookup only runs when State is empty and the postcode is exactly four
        // characters. A failed lookup is silently ignored.
        if (region.value.isEmpty() && postcode.value.length == 4) {
            runCatching {
                getObj(Http.json("GET", Http.join(ev, "api/lookup/hints?postcode=" + URLEncoder.encode(postcode.value, "UTF-8")), actor)).str("state")
            }.getOrNull()?.let { if (region.value.isEmpty()) region.value = it }
        }
    }

    // The subtitle reminds that email is required before payment. The form itself does not enforce
    // it.
    PageTop(if (existingId == null) "New client" else "Edit client", "Email needed before payment.") {
        // onSaved becomes the done callback. A failed record load passes null in place of ev.
        clientFormTopButtons(onSaved, existingId, scope, if (loadFailed.value) null else ev, saving, problem, name, phone, email, business, abn, street, suburb, region, postcode, actor)
    }

    Row(modifier = Modifier.padding(top = sdp(28f)), horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.widthIn(max = sdp(600f)).weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Contact and business name share a row. Editing the business name triggers the
                // register search.
                LabelledField("Contact name", "", name.value, { name.value = it }, Modifier.weight(1f))
                LabelledField("Business name", "Search the register", business.value, { business.value = it }, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LabelledField("Phone", "0412 345 678", phone.value, { phone.value = it }, Modifier.weight(1f))
                LabelledField("Email", "", email.value, { email.value = it }, Modifier.weight(1f))
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The ABN note renders right under the field, bold and in the error colour when
                // flagged.
                LabelledField("ABN", "", abn.value, { abn.value = it })
                abnNote.value?.let { (t, bad) ->
                    T(t, Look.inter(11.5f, if (bad) W.Semibold else W.Regular), if (bad) Look.bad else Look.ink3)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LabelledField("Street", "", street.value, { street.value = it }, Modifier.weight(1f))
                LabelledField("Suburb", "", suburb.value, { suburb.value = it }, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The State and Postcode fields have fixed widths, unlike the weighted fields
                // above.
                LabelledField("State", "VIC", region.value, { region.value = it }, Modifier.width(110.dp))
                LabelledField("Postcode", "", postcode.value, { postcode.value = it }, Modifier.width(130.dp))
            }
            // Save and load failures are shown under the fields, and only while the text is
            // non-empty.
            problem.value.takeIf { it.isNotEmpty() }?.let { T(it, Look.inter(13f, W.Semibold), Look.bad) }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(18f))) {
            // Register matches for the typed business name; picking one fills the form.
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                T("From the business register", Look.inter(12.5f, W.Medium), Look.ink3)
                // With no matches, a hint explains what picking a match does.
                if (hits.value.isEmpty()) {
                    T("Pick a match to fill in ABN and address.", Look.inter(13.5f), Look.ink2)
                } else {
                    Column(modifier = Modifier.background(Look.sheet, RoundedCornerShape(10.dp)).border(1.dp, Look.rule2, RoundedCornerShape(10.dp))) {
                        // At most six matches are shown, in the order the register returned them.
                        hits.value.take(6).forEach { h ->
                            Row(
                                modifier = Modifier.fillMaxWidth().hoverRow(10f) {
                                    // Tapping a row fills the business name, ABN, and any empty
                                    // State and Postcode from that match.
                                    pickLookupHit(h, picked, hits, lookupNote, business, abn, region, postcode)
                                }.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                            ) {
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    T(tidyName(h.str("name") ?: ""), Look.inter(13f, W.Semibold), Look.ink)
                                    // Missing parts of a match leave gaps in the summary line
                                    // rather than hiding it.
                                    T(
                                        "ABN ${fmtAbn(h.str("abn") ?: "")} · ${h.str("state") ?: ""} ${h.str("postcode") ?: ""} · ${(h.str("type") ?: "").lowercase()}",
                                        Look.inter(11f), Look.ink3
                                    )
                                }
                                // Only an explicit false shows "not active". Unlike the ABN check,
                                // a missing flag shows nothing here.
                                if (h.bool("active") == false) T("not active", Look.inter(10.5f, W.Bold), Look.bad)
                            }
                            BHairline()
                        }
                    }
                }
                // The lookup note sits under the list. Its error flag picks the bold error style.
                lookupNote.value?.let { (t, bad) ->
                    T(t, Look.inter(12f, if (bad) W.Semibold else W.Regular), if (bad) Look.bad else Look.ink3)
                }
            }
        }
    }
}

/**
 * Saves the client to the register on the quoting server: a new one, or the one being edited.
 * [done] gets the saved client's id; a refusal stays in [problem].
 */
private fun clientFormSave(
    scope: CoroutineScope, saving: MutableState<Boolean>, problem: MutableState<String>,
    name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>,
    business: MutableState<String>, abn: MutableState<String>, street: MutableState<String>,
    suburb: MutableState<String>, state: MutableState<String>, postcode: MutableState<String>,
    existingId: String?, ev: String?, actor: Map<*, *>, done: (String?) -> Unit,
) {
    // A second press while saving does nothing.
    if (saving.value || ev == null) return
    // The problem is cleared and saving set before the request, so the label switches to "Saving…"
    // at once.
    problem.value = ""; saving.value = true
    val body = buildJsonObject {
        put("person", buildJsonObject {
            put("name", name.value.trim()); put("phone", phone.value.trim()); put("email", email.value.trim())
        })
        put("business", buildJsonObject {
            // The ABN is stored as digits only, so the grouped display form is never sent.
            put("name", business.value.trim()); put("abn", abn.value.filter { it.isDigit() })
            put("address", buildJsonObject {
                put("line1", street.value.trim()); put("suburb", suburb.value.trim())
                put("state", state.value.trim()); put("postcode", postcode.value.trim())
            })
        })
    }
    // Header keys and values are turned into strings to make the request headers.
    val headers = actor.entries.associate { (k, v) -> k.toString() to v.toString() }
    scope.launch {
        runCatching {
            // A new client is posted to the collection path, and an edit to the client's own path.
            val path = if (existingId == null) "api/clients" else "api/clients/$existingId"
            val said = Http.json("POST", Http.join(ev, path), headers, body).obj
            // The id comes from the nested client first, then the top level, then the id being
            // edited. It can be null for a new client when the response has none.
            said.o("client").str("id") ?: said.str("id") ?: existingId
        }.onSuccess { done(it) }
            .onFailure { problem.value = it.message ?: "The quoting server did not take that client." }
        // saving is reset after both outcomes. On success this happens after done has already run.
        saving.value = false
    }
}

/** Title-case the register's ALL-CAPS names, keeping short words (pty, ltd) low. */
private fun tidyName(s: String): String =
    s.trim().split(" ").filter { it.isNotBlank() }.joinToString(" ") { w ->
        if (w.length <= 3 && (w.none { it.isDigit() })) w.lowercase()
        else w.lowercase().replaceFirstChar { it.uppercase() }
    }

/** Groups an 11-digit ABN as 2-3-3-3; anything else is returned unchanged. */
private fun fmtAbn(abn: String): String {
    // Only digits are kept, so an already spaced ABN is grouped again the same way.
    val d = abn.filter { it.isDigit() }
    // Eleven digits give a 2-3-3-3 grouping. Anything else, such as "123", is returned exactly as
    // passed in, spaces and all.
    return if (d.length == 11) "${d.take(2)} ${d.substring(2, 5)} ${d.substring(5, 8)} ${d.substring(8)}" else abn
}
