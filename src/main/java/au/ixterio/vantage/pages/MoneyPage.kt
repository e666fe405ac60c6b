/*
 * Builds the Money page in Compose. MoneyPage loads the business's money tools into state keyed by
 * its id, shows one of three views chosen by MoneyView.view, and swaps to MoneySendPage while
 * sending is true. AccountsView and ToolSection draw the MoneyAccounts tools with an AUD total
 * worked out from rates. ComingView reads Pulse's expected payments and acts on them. BooksView
 * and BookLine show the Books entries of the chosen financial year with quarterly Bas figures and
 * sorting controls. Longer work runs in the page's coroutine scope and reports back through said
 * or problem states, and the file dialogs block until they are closed.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.books.BankCsv
import au.ixterio.vantage.books.BankFailure
import au.ixterio.vantage.books.Bas
import au.ixterio.vantage.books.Books
import au.ixterio.vantage.books.Entry
import au.ixterio.vantage.books.FinancialYear
import au.ixterio.vantage.books.MELBOURNE
import au.ixterio.vantage.books.spreadsheet
import au.ixterio.vantage.data.Occurrence
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Money page ──────────────────────────────────────────────────────────
// Three views over the business's money: its accounts in each money tool, the payments coming
// in and going out, and the books. Sending money opens over the page.
@Composable
fun MoneyPage(b: Business) {
    // Work launched from every view is tied to this scope and is cancelled when the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed by b.id, so switching business starts again from null, which AccountsView shows as
    // loading, until the new load lands.
    val tools = remember(b.id) { mutableStateOf<BoxConnectors.Answer<List<MoneyAccounts.Tool>>?>(null) }
    // Also keyed by b.id, so an open send closes when the business changes.
    var sending by remember(b.id) { mutableStateOf(false) }
    // Reloaded when the business changes and when a bank refresh asks for it.
    LaunchedEffect(b.id, MoneyAccounts.reloads) {
        BoxConnectors.target = b
        tools.value = MoneyAccounts.load()
    }
    // The disposable's onDispose runs when b.id changes or the page leaves composition.
    DisposableEffect(b.id) { MoneyStageDisposable() }
    MSheet {
        // The stage shows list while screen is null and page while it is send; back clears sending
        // to return to the list.
        MStage(
            screen = if (sending) "send" else null,
            back = { sending = false },
            toast = null,
            list = {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f), bottom = sdp(30f)),
                    verticalArrangement = Arrangement.spacedBy(sdp(14f)),
                ) {
                    MTop(eyebrow = b.name, title = "Money") {
                        // The chosen segment is held in MoneyView rather than remembered here, so
                        // it is not reset when b.id changes.
                        MSeg(listOf("accounts" to "Accounts", "coming" to "Coming", "books" to "Books"), MoneyView.view) { MoneyView.show(it) }
                        MBtn("Send money", "paperplane", main = true) { sending = true }
                    }
                    // Any view name other than coming or books falls back to the accounts view.
                    when (MoneyView.view) {
                        "coming" -> ComingView(b, scope)
                        "books" -> BooksView(scope)
                        else -> AccountsView(tools.value, scope)
                    }
                }
            },
            page = {
                val list = (tools.value as? BoxConnectors.Answer.Got)?.value ?: emptyList()
                MoneySendPage(list) { sending = false }
            },
        )
    }
}

// ── Accounts ────────────────────────────────────────────────────────────

// Each connected money tool: what it holds, its accounts, how to be paid into it and its latest
// movements. Amounts in other currencies are also given in AUD.
@Composable
private fun AccountsView(got: BoxConnectors.Answer<List<MoneyAccounts.Tool>>?, scope: CoroutineScope) {
    // BankLink's said and problem messages show above the tools whatever the load state.
    val bank = MoneyAccounts.BankLink
    bank.said?.let { MState(it, plain = true) }
    bank.problem?.let { MState(it, warn = true) }
    when (got) {
        null -> MState("Loading your accounts…", plain = true)
        is BoxConnectors.Answer.Failed -> MState(got.message, warn = true)
        is BoxConnectors.Answer.Got -> {
            // An empty list shows the empty note, and the forEach below then draws nothing.
            if (got.value.isEmpty()) MEmpty("No money tool is connected",
                "Connect your bank, Airwallex, Wise or Stripe in Connected tools, and their money shows here.")
            got.value.forEach { t -> ToolSection(t, scope) }
        }
    }
}

@Composable
private fun ToolSection(t: MoneyAccounts.Tool, scope: CoroutineScope) {
    val bank = MoneyAccounts.BankLink
    // The whole tool in AUD, once the rates are in.
    var aud by remember(t) { mutableStateOf<Double?>(null) }
    // Reruns whenever t changes. The total is each holding's available amount times its rate: 100
    // at rate 1.5 plus 50 at rate 1 gives 200. If any currency has no rate, the total is set to
    // null and no aside shows, rather than a partial sum.
    LaunchedEffect(t) {
        var sum = 0.0
        for (h in t.holdings) {
            val r = MoneyAccounts.rate(h.currency) ?: run { aud = null; return@LaunchedEffect }
            sum += h.available * r
        }
        aud = sum
    }
    // fetching turns off every remittance file button of this tool while one file loads, and
    // fileNote holds the last load's problem. Both reset when t changes.
    val fetching = remember(t) { mutableStateOf(false) }
    val fileNote = remember(t) { mutableStateOf<String?>(null) }
    // The aside needs both a total and at least one holding, so a tool with no holdings shows none
    // even though its sum is 0.
    MSection(t.title, aside = aud?.takeIf { t.holdings.isNotEmpty() }?.let { "${MoneyAccounts.money(it, "AUD")} in all" }, trailing = {
        if (t.kind in MoneyAccounts.links) {
            MBtn(if (t.needsLink) "Link your bank" else "Link another bank", "link", off = bank.busy != null) {
                scope.launch { linkBank(bank, t, t.needsLink) }
            }
            if (!t.needsLink) MBtn("Refresh", "arrow.clockwise", off = bank.busy != null) { scope.launch { refreshBank(bank, t) } }
        }
    }) {
        (t.accounts as? MoneyAccounts.Got.Failed)?.let { MState(it.message, warn = true) }
        (t.moves as? MoneyAccounts.Got.Failed)?.let { MState(it.message, warn = true) }
        if (t.waiting.isNotEmpty()) MState("Still waiting on ${MoneyAccounts.list(t.waiting)}.", plain = true)
        if (t.needsLink) MState("${t.whose} isn't linked yet. Link it and its accounts show here.", plain = true)
        if (t.holdings.isNotEmpty()) MKvs(t.holdings.map { h ->
            MKv(MoneyAccounts.currencyName(h.currency), MoneyAccounts.money(h.available, h.currency),
                h.pending.takeIf { it != 0.0 }?.let { "${MoneyAccounts.money(it, h.currency)} pending" })
        })
        // Each account row shows the name, then the bank and last four digits joined by a middle
        // dot, then the balance in the account's first currency, or in AUD when it lists none.
        t.details.forEach { a ->
            MRow(listOf(3f, 2f, 1.5f)) {
                T(a.name, Look.inter(13.5f, W.Medium), Look.ink, maxLines = 1)
                T(listOfNotNull(a.bank, a.last4?.let { "ending $it" }).joinToString(" · "), Look.inter(13f), Look.ink3, maxLines = 1)
                T(a.balance?.let { MoneyAccounts.money(it, a.currencies.firstOrNull() ?: "AUD") } ?: "", Look.inter(13f), Look.ink)
            }
        }
        // spots gathers the ways to be paid from all the accounts, and best is given AUD; only its
        // result is listed.
        val spots = MoneyAccounts.best(MoneyAccounts.spots(t.details), "AUD")
        if (spots.isNotEmpty()) {
            T("How to be paid", Look.inter(13f, W.Semibold), Look.ink2)
            spots.forEach { sp ->
                MKvs(listOf(MKv(sp.plain, sp.way.fields.joinToString(" · ") { "${it.label} ${it.value}" }, sp.account.name)))
            }
        }
        fileNote.value?.let { MState(it, warn = true) }
        // Only the first 20 movements are drawn.
        t.items.take(20).forEach { x ->
            MRow(listOf(3f, 1.4f, 1.4f)) {
                Column {
                    T(x.title, Look.inter(13.5f), Look.ink, maxLines = 1)
                    // Puts whichever of note, reason and remittance recipient exist on one line;
                    // an empty line is not drawn.
                    val line = listOfNotNull(x.note, x.reason, x.remit?.to?.let { "Remittance to $it" }).joinToString(" · ")
                    if (line.isNotEmpty()) T(line, Look.inter(12.5f), Look.ink3, maxLines = 1)
                    x.remit?.files?.forEach { f ->
                        MBtn(f.name, "doc", small = true, off = fetching.value) {
                            // Set before the launch so the buttons turn off and any old note
                            // clears at once. loadRemitFile receives both states.
                            fetching.value = true; fileNote.value = null
                            scope.launch { loadRemitFile(t, f, fetching, fileNote) }
                        }
                    }
                }
                T(MoneyAccounts.dayName(MoneyAccounts.day(x.at)), Look.inter(13f), Look.ink3)
                // Positive amounts are coloured good; zero and negative amounts use plain ink.
                T(MoneyAccounts.money(x.amount, x.currency, sign = true), Look.inter(13f, W.Medium),
                    if (x.amount > 0) Look.good else Look.ink)
            }
        }
    }
}

// ── Coming ──────────────────────────────────────────────────────────────

// Payments expected in and out, from Pulse: add one, change or stop it, mark one paid or skip it.
@Composable
private fun ComingView(b: Business, scope: CoroutineScope) {
    // These states are remembered without keys, so they last across recompositions but start fresh
    // when the view leaves composition, as when another segment is picked.
    val said = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    var form by remember { mutableStateOf<MoneyDraft?>(null) }
    // Loads Pulse on entry only when it has no money yet; a failure is caught and dropped here.
    LaunchedEffect(Unit) { if (Pulse.money == null) runCatching { Pulse.load() } }
    // act reports back through said and is called below as act(o, decision).
    val act = remember(scope) { MoneyActRef(scope, said) }
    // While a draft is open, the form replaces the whole view and the early return skips the rest.
    // Closing the form clears it and reloads Pulse so the change shows.
    form?.let { d -> MoneyItemForm(d, b) { form = null; scope.launch { runCatching { Pulse.load() } } }; return }
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
        MBtn("Money coming in", "plus") { form = MoneyDraft.new("in") }
        MBtn("Money going out", "plus") { form = MoneyDraft.new("out") }
    }
    if (said.value.isNotEmpty()) MState(said.value, plain = true)
    problem.value?.let { MState(it, warn = true) }
    // Only what is still expected: one marked paid or skipped is done with.
    val all = Pulse.money?.occurrences?.filter { it.status != "paid" && it.status != "skipped" }
    when {
        // all is null until Pulse has money. Until then, Pulse.trouble is shown as a warning if
        // set; otherwise the loading line shows.
        all == null -> MState(Pulse.trouble ?: "Loading what's coming…", plain = Pulse.trouble == null, warn = Pulse.trouble != null)
        all.isEmpty() -> MEmpty("Nothing expected", "Add a payment you expect, in or out, and it shows here on its day.")
        else -> listOf("in" to "Coming in", "out" to "Going out").forEach { (dir, title) ->
            val rows = all.filter { (it.direction ?: "out") == dir }.sortedBy { it.dueTs ?: 0.0 }
            // An occurrence without a direction counts as out. Rows are sorted by due time, with
            // undated ones first, and the aside sums amountAud, counting a missing value as 0.
            if (rows.isNotEmpty()) MSection(title, aside = MoneyAccounts.money(rows.sumOf { it.amountAud ?: 0.0 }, "AUD")) {
                rows.forEach { o ->
                    MRow(listOf(3f, 1.5f, 1.5f, 2.5f)) {
                        Column {
                            T(o.name ?: "Payment", Look.inter(13.5f, W.Medium), Look.ink, maxLines = 1)
                            T(listOfNotNull(o.clientName, o.recurrence, o.status).joinToString(" · "), Look.inter(12.5f), Look.ink3, maxLines = 1)
                        }
                        T(o.dueTs?.let { dueDay(it) } ?: "", Look.inter(13f), Look.ink3)
                        // Prefers the amount in its own currency, then amountAud, then 0.
                        T(MoneyAccounts.money(o.amount ?: o.amountAud ?: 0.0, o.currency ?: "AUD"), Look.inter(13f), Look.ink)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                            MBtn("Paid", small = true) { act(o, "paid") }
                            // Passes skip as the decision; moneyAct's message treats anything
                            // other than paid as a skip.
                            MBtn("Skip", small = true) { act(o, "skip") }
                            MBtn("Change", small = true) { form = MoneyDraft.editing(o) }
                            // Stop appears only for occurrences tied to an item id. The success
                            // message and the problem state are both handed to archiveMoneyItem.
                            o.itemId?.let { id ->
                                MBtn("Stop", small = true, bad = true) {
                                    scope.launch { archiveMoneyItem(id, { said.value = "${o.name ?: "It"} won't come up again." }, problem) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// dueTs is epoch millis, as MoneyDraft reads it.
private fun dueDay(ts: Double): String =
    Instant.ofEpochMilli(ts.toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
        .format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))

/** Marks one expected payment paid, or skips it, in Pulse; then reloads what's coming. */
fun moneyAct(scope: CoroutineScope, said: MutableState<String>, o: Occurrence, decision: String) {
    // The post and the reload share one runCatching, so if either throws, the success message is
    // not shown and said carries the error instead. The decision goes into the path as it is
    // given, for example api/money/occurrences/42/paid.
    scope.launch {
        runCatching {
            Pulse.post("api/money/occurrences/${o.id}/$decision")
            Pulse.load()
        }.onSuccess {
            said.value = if (decision == "paid") "${o.name ?: "It"} is marked paid." else "${o.name ?: "It"} is skipped this time."
        }.onFailure { said.value = "Pulse didn't take that: ${it.message}" }
    }
}

// ── Books ───────────────────────────────────────────────────────────────

// The books of a financial year: bank statements in, each line sorted into a category, receipts
// filed, and the BAS figures of each quarter. Locked books refuse changes.
@Composable
private fun BooksView(scope: CoroutineScope) {
    val said = remember { mutableStateOf("") }
    var naming by remember { mutableStateOf<Entry?>(null) }
    var newName by remember { mutableStateOf("") }
    // show switches between unsorted lines only and all lines; naming holds the entry that is
    // waiting for a new category name.
    var show by remember { mutableStateOf("unsorted") }
    // Opens the current year once, unless the books are already loaded or opening.
    LaunchedEffect(Unit) { if (!Books.loaded && !Books.loading) openFinancialYear(Books.year) }
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        // A year name that FinancialYear.named doesn't recognise does nothing.
        MSeg(Books.yearChoices.map { it.name to it.name }, Books.year.name) { n ->
            FinancialYear.named(n)?.let { fy -> scope.launch { openFinancialYear(fy) } }
        }
        // Import is off while the books are locked. The pick blocks; then the import runs in the
        // scope, and its summary replaces said.
        MBtn("Import a statement", "square.and.arrow.down", off = Books.locked != null) {
            pickStatement()?.let { f -> scope.launch { said.value = importStatement(f) } }
        }
    }
    Books.locked?.let { MState(it, warn = true) }
    Books.problem?.let { MState(it, warn = true) }
    if (said.value.isNotEmpty()) MState(said.value, plain = true)
    // While the first open is under way, only the messages above and the opening line show. Once
    // the books are loaded, later reloads keep the old content on screen.
    if (Books.loading && !Books.loaded) { MState("Opening the books…", plain = true); return }
    // The BAS of each quarter of the year.
    MSection("BAS") {
        // Each quarter's rows are the entries whose date falls inside it, and Bas.of works from
        // those rows only.
        Books.year.quarters.forEach { q ->
            val rows = Books.entries.filter { q.holds(it.date) }
            val bas = Bas.of(rows)
            MRow(listOf(1.6f, 1f, 1f, 1f, 1f, 1.6f, 1.2f)) {
                Column {
                    T(q.name, Look.inter(13.5f, W.Medium), Look.ink)
                    // The count of lines to sort is added only when it is above 0.
                    T("Due ${q.due}" + if (bas.unsorted > 0) " · ${bas.unsorted} to sort" else "", Look.inter(12.5f), Look.ink3)
                }
                T("G1 ${PW.num(bas.g1)}", Look.inter(13f), Look.ink2)
                T("1A ${PW.num(bas.oneA)}", Look.inter(13f), Look.ink2)
                T("G11 ${PW.num(bas.g11)}", Look.inter(13f), Look.ink2)
                T("1B ${PW.num(bas.oneB)}", Look.inter(13f), Look.ink2)
                // When owes is false, the net is shown negated, so a net of -120 reads as 120
                // back.
                T(if (bas.owes) "7A owed ${PW.money(bas.net)}" else "7B back ${PW.money(-bas.net)}", Look.inter(13f, W.Semibold),
                    if (bas.owes) Look.ink else Look.good)
                MBtn("Spreadsheet", "tablecells", small = true) {
                    // The spreadsheet covers this quarter's rows between its start and end; the
                    // suggested file is named after the year and the quarter.
                    said.value = saveSpreadsheet(rows, q.starts, q.ends, "${Books.year.name} ${q.name}")
                }
            }
        }
    }
    MSeg(listOf("unsorted" to "To sort", "all" to "All lines"), show) { show = it }
    // The naming panel shows above the lines while an entry waits for a new category.
    naming?.let { e ->
        MPanel {
            T("A new category for ${e.what}", Look.inter(14f, W.Semibold), Look.ink)
            MField("Category name", newName, { newName = it })
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                MBtn("Add and use it", main = true, off = newName.isBlank()) {
                    // The name is trimmed and the panel is closed and cleared before the launch,
                    // so addCategoryAndChoose receives the trimmed value.
                    val n = newName.trim(); naming = null; newName = ""
                    scope.launch { addCategoryAndChoose(n, e, scope, said) }
                }
                MBtn("Cancel") { naming = null }
            }
        }
    }
    // The year's entries, either all of them or only the unsorted ones, oldest first.
    val lines = Books.entries.filter { Books.year.holds(it.date) && (show == "all" || !it.sorted) }.sortedBy { it.date }
    if (lines.isEmpty()) MEmpty(if (show == "all") "No lines yet" else "Everything is sorted",
        if (show == "all") "Import a bank statement as CSV or PDF to start the year." else "Every line has its category.")
    // BookActions bundles the callbacks so BookLine can act without holding naming or the pickers.
    val acts = BookActions(
        choose = { e, c -> choose(scope, said, e, c) },
        clear = { e -> scope.launch { clearCategory(e) } },
        newCategory = { e -> naming = e },
        toggleGst = { e -> scope.launch { toggleGst(e) } },
        receipt = { e -> pickReceipt()?.let { f -> scope.launch { fileReceipt(f, e, said) } } },
    )
    // At most 200 lines are drawn.
    lines.take(200).forEach { e -> BookLine(e, scope, said, acts) }
}

@Composable
private fun BookLine(e: Entry, scope: CoroutineScope, said: MutableState<String>, acts: BookActions) {
    // Whether the category chips are open; this resets for each entry id.
    var picking by remember(e.id) { mutableStateOf(false) }
    MRow(listOf(1.2f, 3.4f, 1.3f, 2f, 3f)) {
        // Entry dates are in seconds, so they are multiplied by 1000 to get millis and shown as a
        // day in MELBOURNE, not the machine's zone that dueDay uses.
        T(Instant.ofEpochMilli((e.date * 1000).toLong()).atZone(MELBOURNE).toLocalDate()
            .format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)), Look.inter(13f), Look.ink3)
        T(e.what, Look.inter(13.5f), Look.ink, maxLines = 1)
        T(PW.money(e.amount), Look.inter(13f, W.Medium), if (e.isIn) Look.good else Look.ink)
        T(e.category ?: "Not sorted", Look.inter(13f), if (e.category == null) Look.ink3 else Look.ink2, maxLines = 1)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            MBtn(if (picking) "Done" else "Sort", small = true) { picking = !picking }
            MBtn(if (e.gstFree) "No GST" else "GST", small = true) { acts.toggleGst(e) }
            if (e.category != null) MBtn("Clear", small = true) { acts.clear(e) }
            // Copied to a local so the null check carries into the lambda.
            val r = e.receipt
            if (r != null) MBtn("Receipt", "doc", small = true) { scope.launch { openReceipt(r) } }
            else MBtn("File receipt", "paperclip", small = true) { acts.receipt(e) }
        }
    }
    // The chips wrap inside a width capped at 900 sdp.
    if (picking) FlowRow(Modifier.widthIn(max = sdp(900f)), horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        // The choices depend on whether the line is money in. Picking one closes the chips before
        // choose runs.
        Books.choices(e.isIn).forEach { c -> MChip(c, e.category == c) { picking = false; acts.choose(e, c) } }
        MChip("New…", false) { picking = false; acts.newCategory(e) }
        // Forget is offered only when the line's matcher word is already one of the rules.
        Entry.matcher(e.what)?.takeIf { it in Books.rules }?.let { w ->
            MChip("Forget \"$w\"", false) { scope.launch { forgetWord(w); said.value = "Lines with \"$w\" are no longer sorted on their own." } }
        }
    }
}

/** Books the line under [category]; lines like it are booked the same way from now on. */
fun choose(scope: CoroutineScope, said: MutableState<String>, e: Entry, category: String?) {
    scope.launch {
        // Books.set counts the other lines it changed; n counts this one too.
        val n = Books.set(e.id, category) + 1
        // A lock takes precedence over any count. When category is null, said keeps what it had.
        // For example, if Books.set returns 3, the message says 4 lines.
        said.value = when {
            Books.locked != null -> Books.locked ?: ""
            n > 1 && category != null -> "$n lines like this one are now $category."
            n == 1 && category != null -> "Booked as $category."
            else -> said.value
        }
    }
}

// A statement from the bank: CSV read by BankCsv, PDF by BankPdf.
private fun pickStatement(): File? {
    // A parentless load dialog; setting isVisible blocks until the person picks a file or cancels.
    val d = FileDialog(null as Frame?, "Pick a bank statement (CSV or PDF)", FileDialog.LOAD)
    // On Windows, the file pattern also acts as the filter; elsewhere, all files show.
    if (Files.isWindows()) d.file = "*.csv;*.pdf"
    d.isVisible = true
    // Null when cancelled; if several files are picked, only the first is used.
    return d.files.firstOrNull()
}

private fun pickReceipt(): File? {
    val d = FileDialog(null as Frame?, "Pick the receipt", FileDialog.LOAD)
    d.isVisible = true
    return d.files.firstOrNull()
}

/** Reads a statement and takes its lines into the books; says what came in and what didn't. */
internal suspend fun importStatement(f: File): String {
    // rows is assigned once in either branch. unsure stays 0 for CSV because only the PDF reader
    // reports it.
    val rows: List<Entry>
    var skipped: Int
    var unsure = 0
    if (f.extension.lowercase() == "pdf") {
        // A BankFailure's why becomes the whole answer, and nothing is taken into the books.
        val r = try { readBankPdf(f) } catch (e: BankFailure) { return e.why }
        rows = r.rows; skipped = r.skipped; unsure = r.unsure
    } else {
        // A read error returns a fixed message instead of throwing.
        val text = runCatching { f.readText() }.getOrElse { return "That file couldn't be read." }
        val r = try { BankCsv.parse(text, f.name) } catch (e: BankFailure) { return e.why }
        rows = r.rows; skipped = r.skipped
    }
    // With no rows, Books.problem is returned when it is set.
    if (rows.isEmpty()) return Books.problem ?: "No lines could be read from ${f.name}."
    // Books.take splits the rows into those added, those already present and those outside the
    // year.
    val took = Books.take(rows)
    // After the first sentence, only nonzero counts are added, joined by spaces. For example, 10
    // added, 2 already in the books and 1 skipped row give "10 new lines from x.csv. 2 already in
    // the books. 1 rows weren't lines of money."
    return listOfNotNull(
        "${took.added} new ${if (took.added == 1) "line" else "lines"} from ${f.name}.",
        took.already.takeIf { it > 0 }?.let { "$it already in the books." },
        took.elsewhere.takeIf { it > 0 }?.let { "$it outside ${Books.year.name}, left out." },
        skipped.takeIf { it > 0 }?.let { "$it rows weren't lines of money." },
        unsure.takeIf { it > 0 }?.let { "$it lines need checking." },
    ).joinToString(" ")
}

/** Saves the spreadsheet of a period where the person says; gives the words for what happened. */
private fun saveSpreadsheet(rows: List<Entry>, from: Double, to: Double, name: String): String {
    val d = FileDialog(null as Frame?, "Save the spreadsheet", FileDialog.SAVE)
    // Only a suggested file name; the person may change it.
    d.file = "Books $name.csv"
    d.isVisible = true
    // Cancelling returns an empty string, which BooksView's check on said treats as nothing to
    // show.
    val f = d.files.firstOrNull() ?: return ""
    // A write failure becomes a message that includes the error text rather than throwing.
    return runCatching { f.writeText(spreadsheet(rows, from, to)); "Saved ${f.name}." }
        .getOrElse { "Couldn't save ${f.name}: ${it.message}" }
}

/** Adds an expected payment, or changes one, and saves it to Pulse. */
@Composable
fun MoneyItemForm(start: MoneyDraft, b: Business, done: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each field is seeded from start once. The states aren't keyed, so passing a new start to the
    // same form instance doesn't reset them.
    val name = remember { mutableStateOf(start.name) }
    val direction = remember { mutableStateOf(start.direction) }
    val amount = remember { mutableStateOf(start.amount) }
    val currency = remember { mutableStateOf(start.currency) }
    val recurrence = remember { mutableStateOf(start.recurrence) }
    val day = remember { mutableStateOf(start.day) }
    val date = remember { mutableStateOf(start.date) }
    // dateText keeps exactly what is typed, while date changes only on a parseable ISO date, so a
    // half-typed date leaves the last good one in place.
    val dateText = remember { mutableStateOf(start.date.toString()) }
    val note = remember { mutableStateOf(start.note) }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    MPanel(problem = problem.value) {
        T(if (start.itemId == null) "A payment you expect" else "Change ${start.name}", Look.inter(15f, W.Semibold), Look.ink)
        MSeg(listOf("in" to "Coming in", "out" to "Going out"), direction.value) { direction.value = it }
        MField("What it is", name.value, { name.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
            MField("Amount", amount.value, { amount.value = it }, Modifier.weight(1f), prefix = "$", digits = true)
            MSeg(listOf("AUD" to "AUD", "USD" to "USD"), currency.value) { currency.value = it }
        }
        MSeg(listOf("once" to "Once", "weekly" to "Weekly", "monthly" to "Monthly", "yearly" to "Yearly"), recurrence.value) { recurrence.value = it }
        // Only the monthly choice asks for a day. Digits are filtered and values outside 1 to 31
        // are ignored, so typing 45 keeps the old day.
        if (recurrence.value == "monthly") MField("Day of the month", day.value.toString(), { t ->
            t.filter(Char::isDigit).toIntOrNull()?.takeIf { it in 1..31 }?.let { day.value = it }
        }, digits = true)
        else MField("Date, as 2026-07-01", dateText.value, { t ->
            dateText.value = t
            runCatching { java.time.LocalDate.parse(t.trim()) }.getOrNull()?.let { date.value = it }
        })
        MField("Note", note.value, { note.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            MBtn("Save", main = true, off = busy.value) {
                // Every field state goes to moneyItemFormSave, along with busy, problem, start and
                // done.
                moneyItemFormSave(b, scope, amount, problem, name, note, direction, currency, recurrence, day, date, busy, start, done)
            }
            MBtn("Cancel") { done() }
        }
    }
}
