/*
 * Builds the mail settings screens in Compose: an editor for the account's own addresses and their
 * display names, a template editor with a delayed rendered preview, a page for recording someone's
 * consent, and a few fixed settings rows. Each page keeps its form in remembered state and passes
 * those same state objects to its top-bar buttons, so a save reads exactly what the fields show.
 * The names and template saves follow one pattern: refuse while a working flag is set, raise it
 * and clear the problem text, then launch the save on the composition's coroutine scope. The
 * template save then clears the flag and either calls done to leave the page or puts a message
 * into the problem state, which the page shows under the form.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.ui.SetRow
import au.ixterio.vantage.ui.HouseField
import au.ixterio.vantage.ui.Ico
import au.ixterio.vantage.ui.BButton
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import au.ixterio.vantage.ui.B3ToggleRow
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clip
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BMenu
import au.ixterio.vantage.ui.MenuChip
import au.ixterio.vantage.ui.MenuItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.ui.PageButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Maps three known provider keys to display names; any other key, null included, falls through to
 * the generic "your email".
 */
private fun providerName(p: String?): String = when (p) {
    "gmail" -> "Gmail"; "microsoft" -> "Microsoft 365"; "icloud" -> "iCloud Mail"; else -> "your email"
}

/**
 * The order of the when branches decides the label: a non-null "mailbox" field wins even when the
 * address equals main, then a match with main, then the route. For example, address "a@x" with
 * main "a@x", no mailbox and no route gives "Main inbox". If str gives null for the address and
 * main is null, the two compare equal and a main-inbox label is chosen.
 */
private fun kind(a: JsonObject, main: String?): String {
    val addr = str(a, "address"); val mbx = str(a, "mailbox"); val route = str(a, "route")
    return when {
        mbx != null -> "Imported"
        addr == main -> if (route == "resend") "Main inbox · sends through Resend" else "Main inbox"
        route == "resend" -> "Into the main inbox · sends through Resend"
        else -> "Into the main inbox"
    }
}

/**
 * Single-line text made tappable through press; maxLines 1 with softWrap off keeps the label from
 * breaking inside a crowded settings row.
 */
@Composable private fun SetLink(title: String, color: androidx.compose.ui.graphics.Color = Look.ink2, onClick: () -> Unit) =
    T(title, Look.inter(12.5f, W.Semibold), color, Modifier.press(onClick = onClick), maxLines = 1, softWrap = false)

/**
 * Labelled single-line field whose text lives with the caller: it shows text and hands each edit
 * to set, so the caller's state must be updated for typing to appear.
 */
@Composable private fun Boxed(label: String, hint: String, text: String, set: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Eyebrow(label)
        Box(
            Modifier.fillMaxWidth().heightIn(min = 36.dp).background(Look.paper, RoundedCornerShape(10.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The hint sits in the same Box under the text field and is drawn only while text is
            // empty, so it behaves as a placeholder and disappears on the first typed character.
            if (text.isEmpty()) T(hint, Look.inter(13.5f), Look.ink3, maxLines = 1)
            BasicTextField(text, set, Modifier.fillMaxWidth(), textStyle = Look.inter(13.5f, color = Look.ink),
                singleLine = true, cursorBrush = SolidColor(Look.accent2))
        }
    }
}

// Editor for the own mail addresses, the name each one shows, and the read-only toggle.
@Composable
internal fun NamesPage(own: List<JsonObject>, only0: Boolean, q: String, done: () -> Unit) {
    // Copies own into (address, name) pairs once; remember has no keys, so a new own list on
    // recomposition does not overwrite edits in progress. A missing address or name becomes an
    // empty string.
    val rows = remember { mutableStateListOf<Pair<String, String>>().also { r -> r.addAll(own.map { (str(it, "address") ?: "") to (str(it, "name") ?: "") }) } }
    // Seeded from only0 once, for the same reason as rows.
    val only = remember { mutableStateOf(only0) }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The top bar gets the same rows, only, working and problem objects as the form below, so the
    // Save button sends what the fields currently hold.
    PageTop("Addresses") { NamesPageContent(done, scope, q, working, problem, rows, only) }
    Column(modifier = Modifier.widthIn(max = sdp(640f)).padding(top = sdp(28f)), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows are edited by index; assigning rows[i] replaces the whole pair, which the snapshot
        // list notices and recomposes.
        rows.forEachIndexed { i, r ->
            val (a, n) = r
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Builds the new pair from rows[i] as it is at the time of the edit, not from the
                // captured a, so the name half stays current.
                Box(modifier = Modifier.weight(1f)) { HouseField("hello@yourbusiness.com.au", a) { v -> rows[i] = v to rows[i].second } }
                // Same as the address field, keeping the current address and replacing only the
                // name.
                Box(modifier = Modifier.weight(1f)) { HouseField("Name it shows (optional)", n) { v -> rows[i] = rows[i].first to v } }
                // Removing at i shifts every later row down one index; the lambdas are rebuilt on
                // the next composition with the new indexes.
                Box(modifier = Modifier.size(24.dp).press { rows.removeAt(i) }, contentAlignment = Alignment.Center) { SF("minus.circle", 13f * s, Look.ink3) }
            }
        }
        // Appends an empty pair; empty rows stay in the list until the user removes them.
        Box(modifier = Modifier) { MiniPill("Add an address", "plus", onClick = { rows.add("" to "") }) }
        // Flips the local copy only; nothing is saved until Save is pressed.
        B3ToggleRow("Read only mail sent to these addresses", "For a shared mailbox, like a personal Gmail.", checked = only.value) { only.value = !only.value }
        // Set by the save path; null hides the line.
        problem.value?.let { T(it, Look.inter(12f, W.Medium), Look.bad) }
    }
}

/** Create, or edit, a saved template. */
@Composable
internal fun TemplatePage(t: JsonObject?, addresses: List<String>, q: String?, done: () -> Unit) {
    val name = remember { mutableStateOf(str(t, "name") ?: "") }
    // True only when the saved kind is exactly "promotional"; any other kind or none starts the
    // toggle off.
    val announcement = remember { mutableStateOf(str(t, "kind") == "promotional") }
    // Falls back to the first address when the template has no sender; with no addresses at all it
    // stays null, which Save rejects.
    val from = remember { mutableStateOf(str(t, "from") ?: addresses.firstOrNull()) }
    val subject = remember { mutableStateOf(str(t, "subject") ?: "") }
    val text = remember { mutableStateOf(str(t, "body") ?: "") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Recomputed on every recomposition: collects {lower_snake} tokens from subject then body, in
    // order of first appearance, without duplicates. Subject "Invoice {invoice_number}, due
    // {due_date}" and body "Hi {client_name}, {invoice_number}" give [invoice_number, due_date,
    // client_name]. The joining newline cannot match the character class, so a token cannot be
    // formed across the end of the subject and the start of the body.
    val fills = """\{([a-z_]+)\}""".toRegex()
        .findAll(subject.value + "\n" + text.value).map { it.groupValues[1] }.distinct().toList()

    // Turns a token into a label by splitting on underscores and capitalising each word:
    // "invoice_number" becomes "Invoice Number".
    fun words(fill: String): String =
        fill.split('_').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    // Replaces each found token with its bracketed label, so "Invoice {invoice_number}" shows as
    // "Invoice [Invoice Number]". Braced text with capitals or digits never enters fills and is
    // left as typed.
    fun shown(s: String) = fills.fold(s) { acc, f -> acc.replace("{$f}", "[${words(f)}]") }

    // Renders the preview half a second after the last change.
    LaunchedEffect(text.value, subject.value, from.value) {
        // A blank body clears the preview at once, with no wait.
        if (text.value.isBlank()) { preview.value = null; return@LaunchedEffect }
        // Any change to a key cancels the running effect, this delay included, so only an edit
        // followed by 500 ms of quiet reaches render.
        delay(500)
        // The preview keeps only the first element of render's result, or null when render gives
        // null; the fill-ins are already shown as bracketed labels.
        preview.value = HouseEmail
            .render(shown(text.value), shown(subject.value), "", null, from.value ?: "")?.first
    }

    // The title depends on whether a template was passed in; the subtitle is its saved name.
    PageTop(if (t == null) "New template" else "Edit template", t?.let { str(it, "name") }) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.height(sdp(30f)).clip(RoundedCornerShape(8.dp)).background(Look.paper)
                    .border(1.dp, Look.rule2, RoundedCornerShape(8.dp))
                    .clickable { done() }.padding(horizontal = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ico("arrow", Look.ink2, sdp(10f))
                T("Back", Look.inter(12f, W.Medium), Look.ink2)
            }
            // Checks run in a fixed order, name, sender, subject, body, and only the first
            // failure's message is shown; the working check keeps a second tap from starting
            // another save.
            BButton("Save", primary = true, busy = working.value) {
                // A null from cleanName means the name was rejected.
                val n = GroupMail.cleanName(name.value)
                when {
                    n == null -> problem.value = "It needs a name you will recognise."
                    from.value == null -> problem.value = "Add an address to send from first."
                    subject.value.isBlank() -> problem.value = "Write the subject line."
                    text.value.isBlank() -> problem.value = "Write the email itself."
                    else -> if (!working.value) {
                        // The flag is raised before the coroutine starts, so a tap in the same
                        // frame already sees it.
                        working.value = true; problem.value = null
                        scope.launch {
                            // specimen_id from t ties the save to the existing template when there
                            // is one; q falls back to an empty group id.
                            val ok = GroupMail.save(
                                groupId = q ?: "",
                                specimenId = str(t, "specimen_id"),
                                name = n,
                                from = from.value ?: "",
                                subject = subject.value,
                                announcement = announcement.value,
                                body = text.value,
                            )
                            // Cleared before done or the error, so the button stops showing busy
                            // either way.
                            working.value = false
                            // GroupMail.lastError is read right after the failed save, with a
                            // fixed message when it is null.
                            if (ok) done() else problem.value = GroupMail.lastError
                                ?: "Could not save that. Try once more."
                        }
                    }
                }
            }
        }
    }

    Row(
        modifier = Modifier.padding(top = sdp(28f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(40f)),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.widthIn(max = sdp(600f)).weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With no addresses the From picker is left out and from keeps its starting value.
            if (addresses.isNotEmpty()) Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Eyebrow("From")
                // Each menu item sets from to its own address.
                BMenu(addresses.map { a -> MenuItem(a) { from.value = a } }) {
                    MenuChip(from.value ?: "Choose")
                }
            }
            // The hint shows what a template name might look like; Save trims and checks it
            // through cleanName.
            Boxed("Name", "Invoice reminder", name.value) { name.value = it }
            // Flips the announcement flag, which is sent with the save.
            B3ToggleRow("An announcement", "Only to people who agreed.", announcement.value) {
                announcement.value = !announcement.value
            }
            // Subject edits feed fills and the preview effect, so tokens typed here appear in the
            // preview and the fill-in list.
            Boxed("Subject", "Invoice {invoice_number}, due {due_date}", subject.value) {
                subject.value = it
            }

            // A large writing area for the email body.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The body area is much taller than the Boxed fields.
                Eyebrow("Words")
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 320.dp)
                        .background(Look.paper, RoundedCornerShape(10.dp))
                        .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(8.dp),
                ) {
                    // Unlike Boxed, this field is not singleLine, so the body can hold several
                    // lines.
                    BasicTextField(
                        value = text.value, onValueChange = { text.value = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp),
                        textStyle = Look.inter(13f, color = Look.ink),
                        cursorBrush = SolidColor(Look.accent2),
                    )
                }
            }

            // With no tokens it shows an example; otherwise it lists the labels, for example
            // "Fill-ins: Invoice Number, Due Date".
            T(
                if (fills.isEmpty()) "Put a fill-in in {curly_brackets}, like {client_name}."
                else "Fill-ins: " + fills.joinToString { words(it) },
                Look.inter(11.5f), Look.ink3,
            )
            problem.value?.let { T(it, Look.inter(12f, W.Medium), Look.bad) }
        }

        // The rendered preview.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Eyebrow("Preview")
            Column(
                modifier = Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(14.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(14.dp)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The subject preview is always the bracketed text, with "(no subject)" when it is
                // empty.
                T(shown(subject.value).ifEmpty { "(no subject)" }, Look.inter(16f, W.Bold), Look.ink)
                BHairline()
                val p = preview.value
                // Until a rendered preview arrives, including during the 500 ms wait, the
                // bracketed plain body is shown instead.
                if (p != null) EmailDesignText(p) else T(
                    if (text.value.isBlank()) "Write the words to see the email."
                    else shown(text.value), Look.inter(14f), Look.ink2,
                )
            }
            T("Words in [brackets] fill in when it sends.", Look.inter(11.5f), Look.ink3)
        }
    }
}

@Composable
internal fun RecordConsentPage(q: String, done: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val how = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Recording is only offered once an address and the way consent was given are filled in.
    val ready = email.value.contains("@") && how.value.isNotEmpty()
    // ready is one of the keys, so the lambda is rebuilt when readiness changes; without it the
    // button would keep the value captured first.
    val record = remember(ready, scope, q, done) {
        {
            // When not ready the tap does nothing and no message is shown.
            if (ready) scope.launch { recordConsentPageSave(q, done, email, how, problem) }
        }
    }
    PageTop("Someone who agreed", "The Spam Act asks for this. One-to-one emails and invoices don't need it.") {
        PageButton("Not now", onClick = done)
        // Dims the button to 45% while not ready; taps still reach record, which ignores them.
        Box(Modifier.alpha(if (ready) 1f else 0.45f)) {
            PageButton("Record it", "checkmark", true, record)
        }
    }
    // Both fields write straight into the email and how state that ready is computed from.
    Column(Modifier.widthIn(max = sdp(520f)).padding(top = sdp(28f)), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Boxed("Email address", "name@example.com", email.value, { email.value = it })
        Boxed("How they agreed", "Ticked \"keep me posted\" at checkout, 1 Oct 2026", how.value, { how.value = it })
        problem.value?.let { T(it, Look.inter(12f, W.Medium), Look.bad) }
    }
}

// This file holds part of the top-level functions of the mail settings page. This part has the
// take-off row of the email settings, and the save buttons with their actions for the names
// and template pages. The members below are declared in other parts and are used here:
//   private fun SetLink(title: String, color: Color, onClick: () -> Unit)
//   private fun emailCanTakeOff(main: String, own: List<JsonObject>, a: JsonObject): Boolean
//   private fun emailTakeOffAction(addr: String, takingOff: MutableState<Boolean>)
//   private fun namesWorking(working: MutableState<Boolean>): Boolean
//   fun setNamesWorking(working: MutableState<Boolean>, z: Boolean)
//   fun setNamesProblem(problem: MutableState<String?>, s: String?)
//   private fun setTemplateFrom(from: MutableState<String>, s: String)
//   private fun templateWorking(working: MutableState<Boolean>): Boolean
//   fun setTemplateWorking(working: MutableState<Boolean>, z: Boolean)
//   fun setTemplateProblem(problem: MutableState<String?>, s: String?)

// === Addresses ============================================================

/** Take-off link for one address, shown for a mailbox or for an address that can be taken off. */
@Composable
private fun emailSettingsRow(
    a: JsonObject, addr: String, main: String, own: List<JsonObject>,
    takingOff: MutableState<Boolean>,
) {
    // The link shows for an entry with a mailbox field or one that emailCanTakeOff accepts.
    if (str(a, "mailbox") != null || emailCanTakeOff(main, own, a)) {
        // The lambda is remembered per address so it is rebuilt when addr changes.
        SetLink("Take off", onClick = remember(addr) { { emailTakeOffAction(addr, takingOff) } })
    }
}

// === Names ================================================================

@Composable
private fun RowScope.namesButtons(
    done: () -> Unit, scope: CoroutineScope, q: String,
    working: MutableState<Boolean>, problem: MutableState<String?>,
    rows: SnapshotStateList<JsonObject>, only: MutableState<Boolean>,
) {
    // Leaves the page without saving anything.
    PageButton("Not now", onClick = done)
    // Reading the flag here subscribes this composable to it, so the label switches to "Saving…"
    // while a save runs.
    val s = if (namesWorking(working)) "Saving…" else "Save"
    // The click lambda is rebuilt only when scope, q or done change.
    PageButton(s, "checkmark", true, remember(scope, q, done) {
        { namesSaveAction(scope, working, problem, q, done, rows, only) }
    })
}

private fun namesSaveAction(
    scope: CoroutineScope, working: MutableState<Boolean>,
    problem: MutableState<String?>, q: String, done: () -> Unit,
    rows: SnapshotStateList<JsonObject>, only: MutableState<Boolean>,
) {
    // A save already in progress makes the tap do nothing.
    if (!namesWorking(working)) {
        setNamesWorking(working, true); setNamesProblem(problem, null)
        // The coroutine body comes from namesSaveBlock, which carries the rows and flags into the
        // save.
        scope.launch(block = namesSaveBlock(q, done, rows, only, problem, working))
    }
}

// === Templates ============================================================

@Composable
private fun RowScope.templateButtons(
    done: () -> Unit, scope: CoroutineScope, q: String, t: JsonObject,
    working: MutableState<Boolean>, problem: MutableState<String?>,
    name: MutableState<String>, announcement: MutableState<String>,
    subject: MutableState<String>, text: MutableState<String>,
    from: MutableState<String>,
) {
    // Leaves the page without saving anything.
    PageButton("Not now", onClick = done)
    // Same label switch as the names buttons, driven by the template working flag.
    val s = if (templateWorking(working)) "Saving…" else "Save"
    // The click lambda is rebuilt only when scope, q, t or done change.
    PageButton(s, "checkmark", true, remember(scope, q, t, done) {
        {
            templateSaveAction(
                scope,
                working,
                problem,
                q,
                done,
                t,
                name,
                announcement,
                subject,
                text,
                from
            )
        }
    })
}

private fun templateSaveAction(
    scope: CoroutineScope, working: MutableState<Boolean>,
    problem: MutableState<String?>, q: String, done: () -> Unit, t: JsonObject,
    name: MutableState<String>, announcement: MutableState<String>,
    subject: MutableState<String>, text: MutableState<String>, from: MutableState<String>,
) {
    // A save already in progress makes the tap do nothing.
    if (!templateWorking(working)) {
        // The flag goes up and the old message is cleared before the coroutine starts.
        setTemplateWorking(working, true); setTemplateProblem(problem, null)
        // The coroutine body comes from templateSaveBlock, which gets both flags so it can clear
        // working and report a failure.
        scope.launch(
            block = templateSaveBlock(
                q,
                done,
                t,
                name,
                announcement,
                subject,
                text,
                from,
                problem,
                working
            )
        )
    }
}

/**
 * Passes a chosen address straight through to setTemplateFrom.
 */
private fun templateFromChanged(a: String, from: MutableState<String>) {
    setTemplateFrom(from, a)
}

/** The names page's top bar: Not now, and Save. */
@Composable
private fun RowScope.NamesPageContent(
    done: () -> Unit, scope: CoroutineScope, q: String,
    working: MutableState<Boolean>, problem: MutableState<String?>,
    rows: SnapshotStateList<Pair<String, String>>, only: MutableState<Boolean>,
) {
    // Leaves the page without saving anything.
    PageButton("Not now", onClick = done)
    // The label reads working.value during composition, so it switches to "Saving…" as soon as a
    // save starts.
    PageButton(if (working.value) "Saving…" else "Save", "checkmark", true, remember(scope, q, done) {
        {
            // A save already in progress makes the tap do nothing.
            if (!working.value) {
                // Raised before launch, so a second tap in the same frame is already refused.
                working.value = true; problem.value = null
                // namesPageSave gets the same rows and only the form edits, plus working and
                // problem.
                scope.launch { namesPageSave(q, done, rows, only, problem, working) }
            }
        }
    })
}

/**
 * Reading .value inside a composable, as namesButtons does, subscribes it to the flag.
 */
private fun namesWorking(working: MutableState<Boolean>): Boolean = working.value

private fun setNamesWorking(working: MutableState<Boolean>, z: Boolean) { working.value = z }

private fun setNamesProblem(problem: MutableState<String?>, s: String?) { problem.value = s }

/** The names save, for rows read as address objects. */
private fun namesSaveBlock(
    q: String, done: () -> Unit, rows: SnapshotStateList<JsonObject>, only: MutableState<Boolean>,
    problem: MutableState<String?>, working: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val pairs = mutableStateListOf<Pair<String, String>>().also { p -> p.addAll(rows.map { (str(it, "address") ?: "") to (str(it, "name") ?: "") }) }
    namesPageSave(q, done, pairs, only, problem, working)
}

private fun templateWorking(working: MutableState<Boolean>): Boolean = working.value

private fun setTemplateWorking(working: MutableState<Boolean>, z: Boolean) { working.value = z }

private fun setTemplateProblem(problem: MutableState<String?>, s: String?) { problem.value = s }

/**
 * Writes the chosen sender into the template's from state.
 */
private fun setTemplateFrom(from: MutableState<String>, s: String) { from.value = s }

/** The template save: GroupMail keeps it, and its reason shows when it does not. */
private fun templateSaveBlock(
    q: String, done: () -> Unit, t: JsonObject,
    name: MutableState<String>, announcement: MutableState<String>,
    subject: MutableState<String>, text: MutableState<String>, from: MutableState<String>,
    problem: MutableState<String?>, working: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val n = GroupMail.cleanName(name.value)
    if (n == null) {
        // This path checks the name only; sender, subject and body are sent as they are.
        problem.value = "It needs a name you will recognise."
    } else {
        // Positional order is group id, specimen id, name, sender, subject, announcement, body.
        // announcement is a string here and toBoolean gives true only for "true" in any letter
        // case.
        val ok = GroupMail.save(q, str(t, "specimen_id"), n, from.value, subject.value, announcement.value.toBoolean(), text.value)
        // On failure the library's own reason is shown when it has one.
        if (ok) done() else problem.value = GroupMail.lastError ?: "Could not save that. Try once more."
    }
    working.value = false
}

/** Marks an address to be taken off. */
private fun emailTakeOffAction(addr: String, takingOff: MutableState<Boolean>) {
    // Raises the takingOff flag the caller passed in; nothing here lowers it again.
    takingOff.value = true
}

/** The email settings when no mailbox is connected yet. */
@Composable
internal fun MailNotConnected() {
    // A fixed text row with no action attached.
    SetRow("No mailbox connected", "Connect one from Inbox, and its mail shows there.")
}

/** Pictures in emails: left out on this device, and how to see the design. */
@Composable
internal fun ShowAsDesigned() {
    // Two fixed text rows; no toggle or action is attached here.
    SetRow("Pictures are left out", "Pictures in emails are not loaded on this device, so senders can't tell you read their mail.")
    SetRow("Show as designed", "Opens the email as its sender designed it, pictures and all, in your browser.")
}

