/*
 * Builds the new-client and edit-client form in Compose, backed by one block of remembered text
 * states. Four LaunchedEffects watch that state and call lookup endpoints on the evaluator. One
 * prefills the form from an existing record, one searches the register by business name, one
 * checks a typed ABN, and one derives the state from a postcode. The picked flag links them: any
 * code that writes the business name for the user sets it first, so the next search run is
 * skipped. Clicking a register match writes several fields at once, which in turn restarts the ABN
 * and postcode effects.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.hoverRow
import au.ixterio.vantage.ui.sdp
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** A field label above its input box, laid out as one column. */
@Composable
private fun LabelledField(
    label: String,
    hint: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null
) {
    // The label and its box share the caller's modifier through this column, so a weight or width
    // applies to both together.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        T(label, Look.inter(11.5f, W.Semibold), Look.ink2)
        BBox(value, onValueChange, hint = hint, trailing = trailing)
    }
}

/* ---------- ClientForm: new or edited client with business-register autofill ---------- */

@Composable
fun ClientForm(existingId: String? = null, done: (String) -> Unit) {
    // The base address joined onto every lookup and record path in this form.
    val ev = Addresses.evaluator
    // This header map is passed to every GET below, so each request carries the same actor value.
    val actor = mapOf("X-Pulse-Actor" to "Jordan (Vantage)")

    val name = remember { mutableStateOf("") }
    val business = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val abn = remember { mutableStateOf("") }
    val street = remember { mutableStateOf("") }
    val suburb = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val postcode = remember { mutableStateOf("") }
    // Holds the save error text shown under the form; it is null while there is nothing to show.
    val problem = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val hits = remember { mutableStateOf(listOf<JsonObject>()) }
    val lookupNote = remember { mutableStateOf<Pair<String, Boolean>?>(null) } // text, isError
    val abnNote = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val picked = remember { mutableStateOf(false) } // suppress the search effect after a pick fills the name
    val scope = rememberCoroutineScope()

    // Editing an existing client: fetch the live record and prefill the form.
    LaunchedEffect(existingId) {
        if (existingId == null) return@LaunchedEffect
        // Any failure in the fetch or parse is swallowed by getOrNull, and the form then stays
        // blank rather than showing an error.
        runCatching { getObj(Http.json("GET", Http.join(ev, "api/clients/$existingId"), actor)).o("client") }
            .getOrNull()?.let { c ->
                name.value = c.o("person")?.str("name") ?: ""
                phone.value = c.o("person")?.str("phone") ?: ""
                email.value = c.o("person")?.str("email") ?: ""
                business.value = c.o("business")?.str("name") ?: ""
                abn.value = c.o("business")?.str("abn") ?: ""
                (c.o("business")?.o("address")).let { a ->
                    street.value = a?.str("line1") ?: ""; suburb.value = a?.str("suburb") ?: ""
                    region.value = a?.str("state") ?: ""; postcode.value = a?.str("postcode") ?: ""
                }
                // Set last so that the business-name effect, restarted by the prefilled name,
                // returns at once instead of searching the register for a name already on record.
                picked.value = true
            }
    }

    // Business name → ABN register name search; pick one to fill the rest.
    LaunchedEffect(business.value) {
        // The flag is cleared as it is consumed, so only the one run straight after a prefill or
        // pick is skipped.
        if (picked.value) { picked.value = false; return@LaunchedEffect }
        val q = business.value.trim()
        // Queries shorter than three characters, such as "Ac", clear the old matches and note, and
        // no request is made.
        if (q.length < 3) { hits.value = emptyList(); lookupNote.value = null; return@LaunchedEffect }
        // LaunchedEffect cancels this run when the name changes again, so the pause works as a
        // debounce. Typing "Acme" quickly sends one request, for "Acme", 300 ms after the last
        // key.
        delay(300)
        lookupNote.value = "Searching the ABN register…" to false
        runCatching {
            getObj(Http.json("GET", Http.join(ev, "api/lookup/abn?name=" + URLEncoder.encode(q, "UTF-8")), actor))
                .list("results")
        }.onSuccess { results ->
            hits.value = results
            // A successful reply with no results shows a plain note. A non-empty reply clears the
            // note so that the list stands alone.
            lookupNote.value = if (results.isEmpty()) "Nothing on the ABN register by that name." to false else null
        }.onFailure { hits.value = emptyList(); lookupNote.value = "The ABN lookup failed: ${it.message}" to true }
    }

    // ABN typed directly → live check (not-active warning) + fill the empty fields
    LaunchedEffect(abn.value) {
        // Spaces and other separators are ignored. "51 824 753 556" has 11 digits and is checked,
        // while "51 824" clears the note and sends nothing.
        val digits = abn.value.filter { it.isDigit() }
        if (digits.length != 11) { abnNote.value = null; return@LaunchedEffect }
        delay(250)
        runCatching {
            getObj(Http.json("GET", Http.join(ev, "api/lookup/abn?abn=$digits"), actor)).o("details")
        }.onFailure { abnNote.value = "Could not check that ABN: ${it.message}" to true }
            .onSuccess { d ->
                if (d == null) { abnNote.value = "The register has no record of that ABN." to true; return@onSuccess }
                // Only an explicit true counts as active. A missing or false field gives the "ABN
                // <status>" wording and marks the note as an error.
                val active = d.bool("active") == true
                val nm = tidyName(d.str("entityName") ?: "")
                val etype = (d.str("entityType") ?: "").lowercase()
                // Any non-null gst field counts as registered, whatever its content.
                val gst = if (d.str("gst") != null) "registered for GST" else "not registered for GST"
                abnNote.value = "$nm, $etype · ${if (active) "active" else "ABN " + (d.str("status") ?: "").lowercase()} · $gst" to (!active)
                // Region and postcode are filled only when empty, so values typed by the user or
                // set by a pick are never overwritten.
                if (region.value.isEmpty()) region.value = d.str("state") ?: ""
                if (postcode.value.isEmpty()) postcode.value = d.str("postcode") ?: ""
            }
    }

    // postcode → state convenience
    LaunchedEffect(postcode.value) {
        // Only a four-character postcode with no state set yet triggers the hint lookup.
        if (region.value.isEmpty() && postcode.value.length == 4) {
            runCatching {
                // The postcode is URL-encoded because it is free text from the box and need not be
                // digits.
                getObj(Http.json("GET", Http.join(ev, "api/lookup/hints?postcode=" + URLEncoder.encode(postcode.value, "UTF-8")), actor)).str("state")
            }.getOrNull()?.let { if (region.value.isEmpty()) region.value = it }
        }
    }

    PageTop(if (existingId == null) "New client" else "Edit client", "Email needed before payment.") {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Cancel reports an empty string to the caller, the same value a save with no id
            // reports.
            GhostButton("Cancel", mono = false) { done("") }
            PrimaryButton(
                label = if (existingId == null) "Create client" else "Save changes",
                enabled = !saving.value, loading = saving.value
            ) {
                // Clearing the old error and setting saving before the launch disables the button
                // at once, so a second click cannot start a second save.
                problem.value = null; saving.value = true
                scope.launch {
                    runCatching {
                        e.transactor.runIntent<String>("core-engine", Addresses.OPERATOR, "client.register", Intents.registerClient(
                            org = Dto.Owner("org", Addresses.ORG), tradingName = business.value.trim(),
                            person = Dto.Person(name.value.trim()),
                            business = Dto.Business(business.value.trim(), abn.value.trim(),
                                Dto.Address(line1 = street.value.trim(), suburb = suburb.value.trim(),
                                    state = region.value.trim(), postcode = postcode.value.trim())),
                            contactPhone = phone.value.trim(), contactEmail = email.value.trim()
                        ))
                    }.onFailure { problem.value = it.message }
                        .onSuccess { done(it.messages.filterIsInstance<Keel<*>>().firstOrNull()?.entity?.id ?: "") }
                    // Runs after either outcome, which re-enables the button even when the save
                    // failed.
                    saving.value = false
                }
            }
        }
    }

    // The form fields sit in the left column, capped at 600 scaled units. The register matches sit
    // in the right column, and both columns share the width equally.
    Row(modifier = Modifier.padding(top = sdp(28f)), horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.widthIn(max = sdp(600f)).weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LabelledField("Contact name", "", name.value, { name.value = it }, Modifier.weight(1f))
                LabelledField("Business name", "Search the register", business.value, { business.value = it }, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LabelledField("Phone", "0412 345 678", phone.value, { phone.value = it }, Modifier.weight(1f))
                LabelledField("Email", "", email.value, { email.value = it }, Modifier.weight(1f))
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                LabelledField("ABN", "", abn.value, { abn.value = it })
                // The ABN effect's note sits right under the box. Errors and inactive ABNs use the
                // bold error colour; otherwise the text is muted.
                abnNote.value?.let { (t, bad) ->
                    T(t, Look.inter(11.5f, if (bad) W.Semibold else W.Regular), if (bad) Look.bad else Look.ink3)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LabelledField("Street", "", street.value, { street.value = it }, Modifier.weight(1f))
                LabelledField("Suburb", "", suburb.value, { suburb.value = it }, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LabelledField("State", "VIC", region.value, { region.value = it }, Modifier.width(110.dp))
                LabelledField("Postcode", "", postcode.value, { postcode.value = it }, Modifier.width(130.dp))
            }
            // Save errors appear at the foot of the fields.
            problem.value?.let { T(it, Look.inter(13f, W.Semibold), Look.bad) }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(18f))) {
            // Register matches for the typed business name; picking one fills the form.
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                T("From the business register", Look.inter(12.5f, W.Medium), Look.ink3)
                // The help text shows both before any search and after a search with no results.
                if (hits.value.isEmpty()) {
                    T("Pick a match to fill in ABN and address.", Look.inter(13.5f), Look.ink2)
                } else {
                    Column(modifier = Modifier.background(Look.sheet, RoundedCornerShape(10.dp)).border(1.dp, Look.rule2, RoundedCornerShape(10.dp))) {
                        // At most six matches are drawn, however many the register returns.
                        hits.value.take(6).forEach { h ->
                            Row(
                                modifier = Modifier.fillMaxWidth().hoverRow(10f) {
                                    // Set before the business name is written, so that the effect
                                    // restarted by this write skips the search it would otherwise
                                    // run.
                                    picked.value = true
                                    business.value = tidyName(h.str("name") ?: "")
                                    abn.value = h.str("abn") ?: ""
                                    // Unlike the ABN effect, a pick overwrites state and postcode
                                    // even when they already hold values.
                                    region.value = h.str("state") ?: ""
                                    postcode.value = h.str("postcode") ?: ""
                                    // The list shrinks to the chosen match, and the note is
                                    // cleared. The new ABN value also restarts the ABN check,
                                    // which then finds region and postcode already set.
                                    hits.value = listOf(h); lookupNote.value = null
                                }.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                            ) {
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    T(tidyName(h.str("name") ?: ""), Look.inter(13f, W.Semibold), Look.ink)
                                    T(
                                        "ABN ${fmtAbn(h.str("abn") ?: "")} · ${h.str("state") ?: ""} ${h.str("postcode") ?: ""} · ${(h.str("type") ?: "").lowercase()}",
                                        Look.inter(11f), Look.ink3
                                    )
                                }
                                // Only an explicit false shows the warning, so a match with no
                                // active field shows nothing.
                                if (h.bool("active") == false) T("not active", Look.inter(10.5f, W.Bold), Look.bad)
                            }
                            BHairline()
                        }
                    }
                }
                // The search status or failure note is drawn under the matches, in both the empty
                // and the filled case.
                lookupNote.value?.let { (t, bad) ->
                    T(t, Look.inter(12f, if (bad) W.Semibold else W.Regular), if (bad) Look.bad else Look.ink3)
                }
            }
        }
    }
}
