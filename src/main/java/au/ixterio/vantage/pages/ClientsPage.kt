/*
 * Shows a business's clients from Pulse as a sorted list with a detail pane beside it, where a
 * client's status can be changed or the client archived. The page owns four pieces of state: the
 * picked id, the client JSON last read, an error line, and a busy pair of message and flag. It
 * hands them as MutableState to openClient and ClientDetail, which write them from coroutines on
 * the page's scope. Both a row click and a request left in SearchPanel.openClient go through
 * openClient, so the highlight, the error reset and the fresh read happen in the same order.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BMonogram
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.hoverRow
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// The statuses a client can be moved between, in the order they are offered.
private val clientStatuses = listOf("lead" to "Lead", "prospect" to "Quoting", "active" to "Active")

/**
 * The business's clients, from Pulse. A client opens beside the list with what Pulse knows of
 * them and their money; its status can be changed there, or the client archived.
 */
@Composable
fun ClientsPage(b: Business) {
    val scope = rememberCoroutineScope()
    // Id of the chosen client. Each row compares its own id with it to bold its title, and it is
    // set before the read finishes, so the highlight shows at once.
    val picked = remember { mutableStateOf<Int?>(null) }
    // The client as last read from Pulse. A null value hides the detail pane, and a failed read
    // also leaves it null.
    val detail = remember { mutableStateOf<JsonObject?>(null) }
    val said = remember { mutableStateOf("") }
    // Busy pair: the message shown in the header and whether to show it. It returns to empty and
    // false when the work ends.
    val busy = remember { mutableStateOf("" to false) }
    // Null here means Pulse has not loaded clients yet, which is kept apart from an empty list
    // below.
    val clients = Pulse.scoped(b).clients

    // A client chosen in the search panel opens here, once.
    LaunchedEffect(SearchPanel.openClient) {
        val id = SearchPanel.openClient ?: return@LaunchedEffect
        // Clearing the request first makes the effect, keyed on it, rerun with null and return at
        // once, so the same client is not reopened.
        SearchPanel.openClient = null
        openClient(scope, picked, detail, said, busy, b, id)
    }

    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = (1480f * s).dp)
                .fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        ) {
            PageHeader(b.name, PanelSection.Clients.titleFor(b)) {
                if (busy.value.second) T(busy.value.first, Look.inter(12.5f), Look.ink3, maxLines = 1)
                // Refresh calls Pulse.load with no business argument and leaves the open detail
                // pane as it is.
                MiniPill("Refresh", "arrow.clockwise") { scope.launch { Pulse.load() } }
            }
            // A failed open is reported here in the bad colour, and opening any client clears it
            // again.
            if (said.value.isNotEmpty()) T(said.value, Look.inter(13.5f, W.Medium), Look.bad)
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    // Rows sort case-insensitively by company, then name, then the empty string,
                    // so a client with neither sorts first.
                    when {
                        clients == null -> T(Pulse.trouble ?: "Asking Pulse…", Look.inter(14f), Look.ink3)
                        clients.isEmpty() -> T("Pulse holds no clients for ${b.name} yet.", Look.inter(14f), Look.ink3)
                        else -> clients.sortedBy { (it.company ?: it.name ?: "").lowercase() }.forEachIndexed { i, c ->
                            if (i > 0) BHairline()
                            // Uses the same fallback as the sort key, so the list reads in title
                            // order.
                            val title = c.company ?: c.name ?: "A client"
                            Row(
                                Modifier.fillMaxWidth().heightIn(min = sdp(54f))
                                    .hoverRow(onClick = { openClient(scope, picked, detail, said, busy, b, c.id) }),
                                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                BMonogram(title)
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                                    T(title, Look.inter(14.5f, if (picked.value == c.id) W.Bold else W.Medium), Look.ink, maxLines = 1)
                                    // The person's name shows beneath only when a company took the
                                    // title. For example, company X with name Y shows X over Y,
                                    // while a client with only a name shows it once.
                                    c.company?.let { c.name }?.let { T(it, Look.inter(12.5f), Look.ink3, maxLines = 1) }
                                }
                                // statusWord turns "prospect" into "Quoting" and an unlisted key
                                // such as "archived" into "Archived". Only "active" gets the good
                                // colour.
                                c.status?.let { st -> DotWord(statusWord(st), if (st == "active") Look.good else Look.ink3) }
                            }
                        }
                    }
                }
                // The pane appears only after a successful read. It has a fixed width, and the
                // list takes the rest of the row.
                detail.value?.let { d ->
                    Column(Modifier.width(sdp(440f)), verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                        ClientDetail(d, scope, picked, detail, said, busy, b)
                    }
                }
            }
        }
    }
}

// A status as a person says it.
private fun statusWord(st: String) = clientStatuses.firstOrNull { it.first == st }?.second
    ?: st.replaceFirstChar { it.uppercase() }

/**
 * Renders the open client's JSON as a heading, a contact line, status pills, facts, invoices and
 * an Archive action. Every action writes back through the state the page owns, so the header
 * message, error line and pane follow it.
 */
@Composable
private fun ClientDetail(
    d: JsonObject,
    scope: CoroutineScope,
    picked: MutableState<Int?>,
    detail: MutableState<JsonObject?>,
    said: MutableState<String>,
    busy: MutableState<Pair<String, Boolean>>,
    b: Business,
) {
    // Without an integer id the pane renders nothing, since every action below needs it.
    val id = d.int_("id") ?: return
    T(d.str("company") ?: d.str("name") ?: "A client", Look.inter(22f, W.Bold, -0.4f), Look.ink)
    // The name is included only when the company is the heading; then come email and phone.
    // Missing parts are skipped, and the rest are joined with a middle dot.
    val who = listOfNotNull(d.str("company")?.let { d.str("name") }, d.str("email"), d.str("phone"))
    if (who.isNotEmpty()) T(who.joinToString(" · "), Look.inter(13f), Look.ink2)

    // The status: the current one is on, another moves them there.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        clientStatuses.forEach { (st, word) ->
            MiniPill(word, null, d.str("status") == st) {
                // Pressing the current status does nothing. Another status sets the busy message
                // and runs ClientPatchAndOpen as the coroutine body, handing it the same state
                // that openClient uses.
                if (d.str("status") != st) {
                    busy.value = "Changing the status…" to true
                    scope.launch(block = ClientPatchAndOpen(id, st, scope, picked, detail, said, busy, b))
                }
            }
        }
    }

    BSectionTitle("What Pulse knows", Modifier.padding(top = sdp(14f)))
    val facts = d.list("facts")
    // An empty list shows this placeholder, and the loop below then draws nothing.
    if (facts.isEmpty()) T("Nothing noted yet.", Look.inter(13.5f), Look.ink3)
    facts.forEachIndexed { i, f ->
        if (i > 0) BHairline()
        Column(Modifier.padding(vertical = sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
            T(f.str("text").orEmpty(), Look.inter(13.5f), Look.ink)
            // The date line appears only when SearchIndex.ms yields a value from the fact's ts.
            SearchIndex.ms(f.dbl("ts"))?.let { T(SearchIndex.day(it), Look.inter(12f), Look.ink3) }
        }
    }

    BSectionTitle("Money", Modifier.padding(top = sdp(14f)))
    val money = d.list("money")
    if (money.isEmpty()) T("No invoices yet.", Look.inter(13.5f), Look.ink3)
    money.forEachIndexed { i, m ->
        if (i > 0) BHairline()
        val paid = SearchIndex.ms(m.dbl("paid_at"))
        val due = SearchIndex.ms(m.dbl("due_ts"))
        Row(Modifier.padding(vertical = sdp(6f)), horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                T(m.str("name") ?: "Invoice", Look.inter(13.5f, W.Medium), Look.ink, maxLines = 1)
                // A paid date wins over a due date, so an invoice with both reads "Paid …", and
                // one with neither has a blank line. Any unpaid invoice uses the warn colour, even
                // with no due date.
                T(paid?.let { "Paid ${SearchIndex.day(it)}" } ?: due?.let { "Due ${SearchIndex.day(it)}" } ?: "",
                    Look.inter(12f), if (paid == null) Look.warn else Look.ink3)
            }
            // A missing amount is shown as money(0.0) rather than left out.
            T(money(m.dbl("amount") ?: 0.0), Look.inter(13.5f, W.Semibold, mono = true), Look.ink, maxLines = 1)
        }
    }

    Box(Modifier.padding(top = sdp(18f))) {
        BQuiet("Archive", "archivebox") {
            busy.value = "Archiving…" to true
            // ClientArchive is invoked with this coroutine's scope, and busy is cleared only after
            // it returns, so "Archiving…" stays up for the whole call.
            scope.launch { ClientArchive(id, picked, detail, said)(this); busy.value = "" to false }
        }
    }
}

/**
 * Open client [id]: pick it, then read it afresh from Pulse into [dj]. [bi] says what is under way
 * while the read runs; a failed read is said in [sa].
 */
internal fun openClient(
    sc: CoroutineScope,
    pk: MutableState<Int?>,
    dj: MutableState<JsonObject?>,
    sa: MutableState<String>,
    bi: MutableState<Pair<String, Boolean>>,
    biz: Business,
    id: Int,
) {
    // Picking first and clearing the old error lets the row bold and the error line go away before
    // the read starts.
    setClientPicked(pk, id)
    setClientSaid(sa, "")
    // The name for messages comes from the cached list, so it is known before the read returns. An
    // id not in the list reads "the client".
    val c = Pulse.scoped(biz).clients?.firstOrNull { it.id == id }
    val name = c?.company ?: c?.name ?: "the client"
    bi.value = "Opening $name…" to true
    sc.launch {
        // Any exception from getOne becomes null, so a thrown failure and a null answer are
        // handled alike.
        val d = runCatching { Pulse.getOne("api/clients/$id") }.getOrNull()
        // Detail is set even when null, which closes the pane of a previous client while picked
        // keeps the new id.
        setClientDetail(dj, d)
        if (d == null) setClientSaid(sa, "Pulse did not open $name.")
        // Busy is cleared on both outcomes, after the detail and error are set.
        bi.value = "" to false
    }
}

/**
 * Plain setters, so code outside the composable writes the page's state through one path each.
 */
internal fun setClientPicked(pk: MutableState<Int?>, v: Int?) { pk.value = v }
internal fun setClientDetail(dj: MutableState<JsonObject?>, v: JsonObject?) { dj.value = v }
internal fun setClientSaid(sa: MutableState<String>, v: String) { sa.value = v }
