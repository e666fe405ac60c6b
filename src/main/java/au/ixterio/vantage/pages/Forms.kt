package au.ixterio.vantage.pages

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
  // An empty about is passed on as null.
  PageTop(title, about.ifEmpty { null }) {
    remove?.let { (name, run) -> PageButton(name, "archivebox") { run() } }
    if (!hidesCancel) PageButton("Cancel") { cancel() }
    // Taps on the save button are ignored while a save is in progress.
    PageButton(if (busy) "Saving…" else saveTitle, "checkmark", true, remember(busy, save) { { if (!busy) save() } })
  }
  // Shown only for a non-null problem; an empty string still adds its top padding.
  problem?.let { T(it, Look.inter(13.5f, W.Semibold), Look.bad, Modifier.padding(top = sdp(14f))) }
  Row(Modifier.padding(top = sdp(28f)), horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
    // Both children weigh 1f, so the fields get at most half the row after the 40 sdp gap, capped
    // at 600 sdp.
    Column(Modifier.widthIn(max = sdp(600f)).weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(16f)), content = fields)
    // The box is laid out even without an aside, so the fields column keeps the same share of the
    // row either way.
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
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Eyebrow(label)
        Row(modifier = Modifier.background(Look.paper, CircleShape).border(1.dp, Look.rule2, CircleShape).padding(3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            options.forEach { (w, v) ->
                val on = v == value
                // Each option is 30dp tall; with the 3dp track padding the whole control is 36dp.
                // Tapping calls set even when the option is already selected.
                Box(Modifier.height(30.dp).background(if (on) Look.accent else Color.Transparent, CircleShape).press { set(v) }.padding(horizontal = 13.dp), contentAlignment = Alignment.Center) {
                    T(w, Look.inter(12.5f, if (on) W.Bold else W.Medium), color = if (on) Look.onAccent else Look.ink2, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Header row with the eyebrow on the left and an optional composable pushed to the right edge.
 */
@Composable
private fun PageHead(eyebrow: String, right: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the eyebrow take all leftover width, so the right slot sits at the end
        // of the row rather than beside the label.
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
  // Declared first so the label renders above the field.
  Eyebrow(label)
  // The caller's modifier goes to the column, not the field; onSubmit does nothing unless passed.
  HouseField(hint = hint, text = text, set = set, onSubmit = onSubmit)
}

/** Screen for writing an email to the client [c], with a live preview of the drawn email. */
@Composable fun WriteToClient(c: JsonObject, done: () -> Unit) {
    val ev = Addresses.evaluator
    var subject by remember { mutableStateOf("") }
    var headline by remember { mutableStateOf("") }
    var blurb by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var senders by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var from by remember { mutableStateOf("hello@studio.example") }
    var preview by remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val to = str(c, "email")?.trim().orEmpty()
    // First word of the name, but only if it has two or more letters. "Jo Smith" gives "Jo", while
    // "J Smith" falls back to the company, then the full name, then "there".
    val first = str(c, "name")?.trim()?.split(" ")?.firstOrNull()?.takeIf { it.length > 1 }
        ?: str(c, "company") ?: str(c, "name") ?: "there"
    // Paragraphs are split on blank lines, and empty pieces are dropped, so "a\n\n\n\nb" gives
    // ["a", "b"] rather than three paragraphs.
    val paragraphs = body.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }
    // Both the preview and the Send button need a recipient, a subject and at least one paragraph.
    val ready = to.isNotEmpty() && subject.isNotEmpty() && paragraphs.isNotEmpty()

    // The request body for the email service.
    fun fields() = buildJsonObject {
        put("to", to)
        put("from", from)
        put("firstName", first)
        putJsonArray("paragraphs") { paragraphs.forEach { add(JsonPrimitive(it)) } }
        // Buttons are always sent as an empty list.
        putJsonArray("buttons") {}
        // Optional edits are left out when empty rather than sent as empty strings.
        if (subject.isNotEmpty()) put("subjectEdit", subject)
        if (headline.isNotEmpty()) put("headlineEdit", headline)
        if (blurb.isNotEmpty()) putJsonArray("blurbEdit") { add(JsonPrimitive(blurb)) }
    }

    LaunchedEffect(Unit) {
        // If the senders cannot be loaded, the list stays empty instead of failing the screen.
        senders = runCatching {
            val r = Http.json("GET", Http.join(ev, "api/email/senders"))
            list(getObj(r), "senders")
        }.getOrDefault(emptyList())
    }
    // Redraws the preview a short pause after the last change to the draft.
    LaunchedEffect(subject, headline, blurb, body, from) {
        // Any edit clears the "sent" notice, so it never describes a draft that has since changed.
        sent = null
        // An incomplete draft clears the preview at once, with no pause and no request.
        if (!ready) { preview = null; return@LaunchedEffect }
        // Each edit restarts this effect and cancels the pending pause, so only a pause of 450 ms
        // with no further change reaches the preview call.
        delay(450)
        runCatching {
            getObj(Http.json("POST", Http.join(ev, "api/email/preview"), body = fields(), timeout = 25))
        }.onSuccess { o ->
            preview = Triple(
                str(o, "subject") ?: subject,
                str(o, "text") ?: paragraphs.joinToString("\n\n"),
                str(o, "html") ?: "",
            )
            // Only a successful preview clears an earlier problem. After a failure, the last
            // preview stays on screen.
            problem = null
        }.onFailure { problem = it.message }
    }

    PageTop("Write to ${str(c, "company") ?: str(c, "name") ?: "them"}", if (to.isEmpty()) "No email on file" else to,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HeaderButton("Close", done)
                // The button is hidden while a send is in flight, so a second tap cannot send
                // twice.
                if (ready && !busy) {
                    Spacer(Modifier.width(sdp(8f)))
                    SymbolButton("paperplane", "Send it", primary = true) {
                        busy = true; problem = null
                        scope.launch {
                            runCatching {
                                val r = Http.json("POST", Http.join(ev, "api/email/send"),
                                    body = fields())
                                // The recipient the service reports is shown, or the draft's own
                                // address if it reports none.
                                sent = str(getObj(r), "sentTo") ?: to
                            }.onFailure { problem = it.message ?: "It did not go." }
                            // This runs after success or failure, so the button always comes back.
                            busy = false
                        }
                    }
                }
            }
        },
    )
    (sent ?: problem)?.let { T(it, Look.inter(12.5f, W.Semibold), if (sent != null) Look.good else Look.bad, Modifier.padding(top = sdp(14f))) }

    Row(Modifier.padding(top = sdp(28f)), horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
        Column(Modifier.widthIn(max = sdp(560f)).weight(1f), verticalArrangement = Arrangement.spacedBy(13.dp)) {
            LabelledField("Subject", "Tuesday's visit", subject, { subject = it })
            LabelledField("Headline", "Defaults to the subject", headline, { headline = it })
            LabelledField("One line under it", "A short recap and one thing I need from you.", blurb, { blurb = it })
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                T("The message", Look.inter(11.5f, W.Bold), Look.ink2)
                Box(Modifier.fillMaxWidth().heightIn(min = 300.dp).background(Look.paper, RoundedCornerShape(10.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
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
 * Checks stop at the first problem, amount before name.
 */
private fun moneyItemFormSave(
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
    // Commas and dollar signs are stripped first, so "$1,250.50" parses as 1250.5; any other
    // symbol makes the amount invalid.
    val a = amount.value.replace(",", "").replace("$", "").toDoubleOrNull()
    if (a == null || a <= 0) { problem.value = "The amount needs to be a number above zero."; return }
    if (name.value.isBlank()) { problem.value = "Give it a name."; return }
    // The note is tagged with the business, unless it is the personal one.
    val n = listOf(note.value.trim(),
        if (b.id == "personal") "" else "#" + b.id).filter { it.isNotEmpty() }.joinToString(" ")
    val body = buildJsonObject {
        put("name", name.value.trim())
        put("direction", direction.value)
        put("amount", a)
        put("currency", currency.value)
        put("recurrence", recurrence.value)
        put("note", n)
        // Monthly items fall on a day of the month, anything else on a date (noon, local time).
        if (recurrence.value == "monthly") put("due_day", day.value)
        else put("due_date", date.value.atTime(12, 0)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }
    // Busy is cleared only on failure, so on success it stays set until done() runs.
    busy.value = true; problem.value = null
    scope.launch {
        runCatching {
            // An existing item is updated at its own path, a new one is created.
            val s = start.itemId?.let { "api/money/items/$it" } ?: "api/money/items"
            // The reload runs only after the post succeeds, and done() only after the reload; a
            // failed reload is reported as a failed save.
            Pulse.post(s, body); Pulse.load(); done()
        }.onFailure { problem.value = "Pulse would not save it: ${it.message}"; busy.value = false }
    }
}

private fun Modifier.alpha2(a: Float): Modifier = this.alpha(a)

@Composable
fun TaskForm(managed: List<Project>, prefilledProjectId: Int?, done: () -> Unit, startNow: Boolean = true, taskId: Int? = null, initialTitle: String = "") {
    var title by remember { mutableStateOf(initialTitle) }
    var projectId by remember { mutableStateOf(prefilledProjectId) }
    val steps = remember { mutableStateListOf<String>() }
    // This shadows the parameter, which only seeds the first value; remember has no key, so a
    // later startNow argument is ignored, as are later title and project arguments.
    var startNow by remember { mutableStateOf(startNow) }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Renames an existing task, or creates a new one with its non-empty steps as items,
    // then reloads Pulse and closes the form. Failures are shown as the problem text.
    fun save() {
        val t = title.trim()
        // Steps are trimmed and blanks dropped before launch, so edits made while saving are not
        // sent.
        val wanted = steps.map { it.trim() }.filter { it.isNotEmpty() }
        busy = true
        problem = null
        scope.launch {
            try {
                // Renaming sends only the title; steps, project and startNow are ignored.
                if (taskId != null) {
                    Pulse.post("api/tasks/$taskId/rename", buildJsonObject {
                        put("title", t)
                    })
                } else {
                    val pid = projectId ?: run {
                        problem = "Choose a project."
                        busy = false
                        // No request is made without a project, and busy is cleared so the form
                        // can be used again.
                        return@launch
                    }
                    val made = getObj(Pulse.post("api/tasks", buildJsonObject {
                        put("project_id", pid)
                        put("title", t)
                    }))
                    val id = made.int("id")
                    // Without an id in the reply, no steps are added and the task is not started,
                    // but the form still reloads and closes.
                    if (id != null) {
                        // Items are posted one at a time; if one fails, the task stays with the
                        // earlier items and the error is shown.
                        wanted.forEach { st ->
                            Pulse.post("api/items", buildJsonObject {
                                put("task_id", id)
                                put("label", st)
                            })
                        }
                        if (startNow) {
                            // The new task is set to paused and then resumed
                            Pulse.post("api/tasks/$id/status", buildJsonObject {
                                put("status", "paused")
                            })
                            Pulse.post("api/tasks/$id/resume")
                        }
                    }
                }
                Pulse.load()
                done()
            } catch (e: Exception) {
                // For example, "not found" becomes "Not found.".
                problem = (e.message ?: "Pulse said no").replaceFirstChar { it.uppercase() } + "."
                busy = false
            }
        }
    }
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
    nameDelegate: MutableState<String>,
    problemDelegate: MutableState<String?>,
    busyDelegate: MutableState<Boolean>,
    b: Business,
    done: () -> Unit,
    aboutDelegate: MutableState<String>,
    clientDelegate: MutableState<Int?>
) {
    // The trimmed name is both the one sent to Pulse and the one recorded in Claims, so
    // whitespace-only input counts as empty.
    val n = nameDelegate.value.trim()
    if (n.isEmpty()) {
        problemDelegate.value = "Give it a name."
        return
    }
    // The busy flag is reset only in the catch block. On success it stays set and done() is
    // expected to close the form.
    busyDelegate.value = true
    problemDelegate.value = null
    scope.launch {
        try {
            val made = getObj(Pulse.post("api/projects", buildJsonObject {
                put("name", n)
            }))
            // This runs as soon as the create post returns, before the description and client
            // posts. If either of those throws, the entry is already recorded.
            Claims.add(b.id, n)
            val id = int_(made, "id")
            // Without an id in the reply, the description and client steps are skipped and the
            // save still completes.
            if (id != null) {
                // This reads the live field after the create call returns, so edits made while it
                // was in flight are what gets sent.
                if (aboutDelegate.value.isNotBlank()) {
                    Pulse.post("api/projects/" + id + "/describe", buildJsonObject {
                        put("description", aboutDelegate.value.trim())
                    })
                }
                val c = clientDelegate.value
                if (c != null) {
                    Pulse.post("api/projects/" + id + "/client", buildJsonObject {
                        put("client_id", c)
                    })
                }
            }
            Pulse.load()
            done()
        } catch (e: Exception) {
            // Locale.ROOT keeps the match from depending on the device locale. A null message
            // counts as no match.
            val exists = e.message?.lowercase(Locale.ROOT)?.contains("project exists") ?: false
            problemDelegate.value = if (exists) "There is already a project with that name."
            else "Pulse would not create it: " + e.message
            busyDelegate.value = false
        }
    }
}

/**
 * These accessors read and write straight through the MutableState holders, so Compose picks up
 * every change.
 */
private fun clientFormName(nameDelegate: MutableState<String>): String = nameDelegate.value

private fun setClientFormName(nameDelegate: MutableState<String>, s: String) {
    nameDelegate.value = s
}

private fun clientFormBusiness(businessDelegate: MutableState<String>): String = businessDelegate.value

private fun setClientFormBusiness(businessDelegate: MutableState<String>, s: String) {
    businessDelegate.value = s
}

private fun clientFormPhone(phoneDelegate: MutableState<String>): String = phoneDelegate.value

private fun setClientFormPhone(phoneDelegate: MutableState<String>, s: String) {
    phoneDelegate.value = s
}

private fun clientFormEmail(emailDelegate: MutableState<String>): String = emailDelegate.value

private fun setClientFormEmail(emailDelegate: MutableState<String>, s: String) {
    emailDelegate.value = s
}

private fun clientFormAbn(abnDelegate: MutableState<String>): String = abnDelegate.value

private fun setClientFormAbn(abnDelegate: MutableState<String>, s: String) {
    abnDelegate.value = s
}

private fun clientFormStreet(streetDelegate: MutableState<String>): String = streetDelegate.value

private fun setClientFormStreet(streetDelegate: MutableState<String>, s: String) {
    streetDelegate.value = s
}

private fun clientFormSuburb(suburbDelegate: MutableState<String>): String = suburbDelegate.value

private fun setClientFormSuburb(suburbDelegate: MutableState<String>, s: String) {
    suburbDelegate.value = s
}

private fun clientFormState(stateDelegate: MutableState<String>): String = stateDelegate.value

private fun setClientFormState(stateDelegate: MutableState<String>, s: String) {
    stateDelegate.value = s
}

private fun clientFormPostcode(postcodeDelegate: MutableState<String>): String = postcodeDelegate.value

private fun setClientFormPostcode(postcodeDelegate: MutableState<String>, s: String) {
    postcodeDelegate.value = s
}

private fun clientFormProblem(problemDelegate: MutableState<String>): String = problemDelegate.value

private fun setClientFormProblem(problemDelegate: MutableState<String>, s: String) {
    problemDelegate.value = s
}

private fun clientFormSaving(savingDelegate: MutableState<Boolean>): Boolean = savingDelegate.value

private fun setClientFormSaving(savingDelegate: MutableState<Boolean>, z: Boolean) {
    savingDelegate.value = z
}

private fun clientFormHits(hitsDelegate: MutableState<List<JsonObject>>): List<JsonObject> = hitsDelegate.value

private fun setClientFormHits(hitsDelegate: MutableState<List<JsonObject>>, list: List<JsonObject>) {
    hitsDelegate.value = list
}

private fun clientFormLookupNote(lookupNoteDelegate: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> = lookupNoteDelegate.value

private fun setClientFormLookupNote(lookupNoteDelegate: MutableState<Pair<String, Boolean>>, pair: Pair<String, Boolean>) {
    lookupNoteDelegate.value = pair
}

private fun clientFormAbnNote(abnNoteDelegate: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> = abnNoteDelegate.value

private fun setClientFormAbnNote(abnNoteDelegate: MutableState<Pair<String, Boolean>>, pair: Pair<String, Boolean>) {
    abnNoteDelegate.value = pair
}

private fun clientFormPicked(pickedDelegate: MutableState<Boolean>): Boolean = pickedDelegate.value

private fun setClientFormPicked(pickedDelegate: MutableState<Boolean>, z: Boolean) {
    pickedDelegate.value = z
}

// Renders the email through the preview endpoint, sends what it returns, then records a note on
// the client. Recording the note is best effort: its failure does not count as a send failure.
private fun writeToClientFire(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  problem: MutableState<String?>,
  ev: String,
  address: String,
  first: String,
  paragraphs: List<String>,
  sender: MutableState<String>,
  subject: MutableState<String>,
  headline: MutableState<String>,
  blurb: MutableState<String>,
  sent: MutableState<String>,
  c: JsonObject,
) {
  busy.value = true
  problem.value = null
  scope.launch {
    try {
      val drawn = Http.json(
        "POST", Http.join(ev, "api/email/preview"),
        body = writeToClientFields(address, first, paragraphs, sender, subject, headline, blurb),
        timeout = 25L,
      ).obj
      // Runs only once the preview has returned; a preview failure skips sending entirely.
      AgentsApi.request("POST", "mail/send?business=acmeco", buildJsonObject {
        put("from", sender.value)
        // Fields the preview omits fall back to the typed address and subject; body and html fall
        // back to empty.
        put("to", drawn.str("to") ?: address)
        put("subject", drawn.str("subject") ?: subject.value)
        put("body", drawn.str("text") ?: "")
        put("html", drawn.str("html") ?: "")
      }, 90L)
      sent.value = "Sent to $address"
      runCatching {
        Pulse.post("api/clients/${c.int_("id")}/facts", buildJsonObject {
          put("kind", "note")
          put("text", "Emailed: ${subject.value}")
          put("source", "vantage")
        })
      }
    } catch (e: Exception) {
      // An exception without a message leaves problem null, so that failure shows no error text.
      problem.value = e.message
    }
    // Reached after success and after any caught failure, so the form is re-enabled either way.
    busy.value = false
  }
}

// Row of client pills in the project form: a "No client" pill that clears the selection,
// then one pill per client (at most 24).
@Composable
private fun FlowRowScope.ProjectFormClientPills(
    clients: List<PulseClient>,
    client: MutableState<Int?>,
) {
    // Null doubles as the "no client" value, so this pill stays selected until an id is chosen.
    MiniPill("No client", selected = client.value == null, onClick = { client.value = null })
    // A selected id beyond the first 24 leaves every pill unselected.
    clients.take(24).forEach { item ->
        MiniPill(item.company ?: item.name ?: "Client", selected = client.value == item.id, onClick = { client.value = item.id })
    }
}

// Body of the project form: its name, what it is for, and an optional client.
@Composable
private fun projectFormContent(
    clients: List<Account>,
    nameState: MutableState<String>,
    aboutState: MutableState<String>,
    clientState: MutableState<Account?>,
): @Composable ColumnScope.() -> Unit = {
    LabelledField(
        "Its name",
        "",
        nameState.value,
        { nameState.value = it },
    )

    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // The weighted spacer pushes "optional" to the far right of the label row.
        Row { Eyebrow("What it is for"); Spacer(Modifier.weight(1f)); T("optional", Look.inter(11.5f), Look.ink3) }
        Box(
            modifier = Modifier.fillMaxWidth().height(96.dp).background(Look.paper, RoundedCornerShape(10.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(horizontal = 13.dp, vertical = 9.dp)
        ) {
            // The hint shows only while the text is empty. It is drawn before the field so the
            // field sits on top and still takes the taps.
            if (aboutState.value.isEmpty()) T("New pages for the spring range, live before the school holidays.", Look.inter(13.5f), Look.ink3)
            // The box fixes the field at 96dp high, so longer text scrolls inside it rather than
            // growing the form.
            BasicTextField(aboutState.value, { aboutState.value = it }, Modifier.fillMaxSize(), textStyle = Look.inter(13.5f, color = Look.ink), cursorBrush = SolidColor(Look.accent2))
        }
        T("Agents read this too.", Look.inter(11.5f), Look.ink3)
    }

    if (clients.isNotEmpty()) {
        // The picker appears only when there are clients. Otherwise clientState stays as given,
        // usually null.
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row { Eyebrow("For a client"); Spacer(Modifier.weight(1f)); T("optional", Look.inter(11.5f), Look.ink3) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf<Account?>(null) + clients).forEach { c ->
                    val label = c?.org ?: "None"
                    // The leading null chip reads "None". It is highlighted when no client is
                    // chosen, and tapping it clears the choice. Equality decides which single chip
                    // is lit.
                    val hot = (clientState.value == c)
                    Box(
                        modifier = Modifier.clip(CircleShape)
                            .background(if (hot) Look.ink else Look.surface)
                            .border(1.dp, if (hot) Look.ink else Look.rule2, CircleShape)
                            .clickable { clientState.value = c }.padding(horizontal = 11.dp, vertical = 6.dp)
                    ) { T(label, Look.inter(11.5f), if (hot) Look.page else Look.ink2) }
                }
            }
        }
    }
}

// Cancel and save buttons in the client form's page header.
@Composable
private fun RowScope.clientFormTopButtons(
    done: (String?) -> Unit, existingId: String?, scope: CoroutineScope, ev: String?,
    saving: MutableState<Boolean>, problem: MutableState<String>, name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>, business: MutableState<String>, abn: MutableState<String>, street: MutableState<String>, suburb: MutableState<String>, state: MutableState<String>, postcode: MutableState<String>, actor: Map<*, *>,
) {
    // Cancel passes null to done, with no id.
    val close = remember(done) { { done(null) } }
    PageButton("Cancel", onClick = close)
    val letter = if (saving.value) "Saving…"
        else if (existingId == null) "Save to Pulse" else "Save changes"
    // The state holders are captured rather than their values, so a click saves whatever is
    // current without rebuilding this lambda.
    val save = remember(scope, existingId, ev, done) {
        { clientFormSave(scope, saving, problem, name, phone, email, business, abn, street, suburb, state, postcode, existingId, ev, actor, done); Unit }
    }
    PageButton(letter, icon = "checkmark", primary = true, onClick = save)
}

private fun pickLookupHit(h: JsonObject, picked: MutableState<Boolean>, hits: MutableState<List<JsonObject>>, lookupNote: MutableState<Pair<String, Boolean>?>, business: MutableState<String>, abn: MutableState<String>, state: MutableState<String>, postcode: MutableState<String>): Unit {
    // Marks the choice as made and clears the hit list and the lookup note.
    picked.value = true; hits.value = emptyList(); lookupNote.value = null
    // The business name and ABN are always replaced by the hit's values, and a field missing from
    // the hit clears them to an empty string.
    business.value = tidyName(h.str("name") ?: "")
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
