/*
 * Draws the Cards page from the state held in CS. CardsPage loads AirwallexCards once per business
 * and again each time st.round goes up. By the load's result it shows a loading view, a failure, a
 * not-connected view or the full view. The full view is an MStage whose screen, the list, one card
 * or a new card, comes from st.screen. Buttons call into CS or bump st.round, and the page redraws
 * from whatever CS then holds. Cards, holders and spend are matched by id against the loaded Page.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// ── Cards page ──────────────────────────────────────────────────────────
// The cards of every card tool the business has connected: the list, one card's page and the
// page for a new card. The state lives in CS; this draws it.
@Composable
fun CardsPage(b: Business) {
    // rememberCoroutineScope cancels this scope when the page leaves composition, so CS work
    // started in it ends with the page.
    val scope = rememberCoroutineScope()
    // Rebuilt when the business changes, so no card carries over between businesses.
    val st = remember(b.id) { CS(b, scope) }
    // The effect takes its dispose step from CardsPageDisposable(st); that step runs when st is
    // replaced for another business or when the page leaves.
    DisposableEffect(st) { CardsPageDisposable(st) }
    // Reruns when the business changes or st.round goes up. Round 0 is the first load and passes
    // false; every later round passes true. BoxConnectors.target is set to this business before
    // each load.
    LaunchedEffect(b.id, st.round) {
        BoxConnectors.target = b
        val r = AirwallexCards.load(st.round > 0)
        // st.got is never cleared here, so a reload keeps the old view on screen until the new
        // result replaces it.
        st.got = r
        // The sample's screens open once, on the first load.
        if (r is AirwallexCards.Load.Got && !st.hooked) { st.hooked = true; st.take(r.page) }
    }
    MSheet {
        when (val g = st.got) {
            // null means no load has answered yet.
            null -> MoneyLoading()
            is AirwallexCards.Load.Failed -> CardsTop {
                // The failure message shows as given, up to 640 scaled dp wide.
                T(g.message, Look.inter(14f), Look.ink2, Modifier.widthIn(max = sdp(640f)))
                // Try again only bumps round, and that reruns the load effect above.
                Row { MBtn("Try again", "arrow.clockwise") { st.round++ } }
            }
            AirwallexCards.Load.NotConnected -> CardsTop {
                MEmpty("No card tool is connected",
                    "Connect Airwallex or Revolut Business in Connected tools, and the cards show here.")
            }
            is AirwallexCards.Load.Got -> MStage(
                screen = st.screen,
                back = { st.open(null) },
                toast = st.toast,
                list = { CardList(st, g.page) },
                page = { sc ->
                    when (sc) {
                        is CScreen.Card -> g.page.cards.firstOrNull { it.id == sc.id }?.let { CardScreen(st, it, g.page) }
                        // A card screen is looked up by id in the loaded page; if the card has
                        // gone after a refresh, nothing is drawn. New needs no id.
                        CScreen.New -> NewCardScreen(st, g.page)
                    }
                },
            )
        }
    }
}

// The titles over a page that has no cards to show.
@Composable
private fun CardsTop(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(start = sdp(30f), top = sdp(26f), end = sdp(30f)),
        verticalArrangement = Arrangement.spacedBy(sdp(14f)),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
            T("Money", Look.inter(12.5f, W.Medium), Look.ink3)
            T("Cards", Look.inter(30f, W.Black, tracking = -0.9f), Look.ink)
        }
        content()
    }
}

// The list: books, balances, search and open or closed cards.
@Composable
private fun CardList(st: CS, all: AirwallexCards.Page) {
    // p is the page narrowed to the chosen book in st.only, while all keeps every book for the
    // chips and the makers check.
    val p = AirwallexCards.only(all, st.only)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f), bottom = sdp(30f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        MTop(eyebrow = "Money", title = "Cards") {
            // New card shows only when some book can make cards; startNew gets every book and runs
            // before the screen opens.
            if (st.makers(all).isNotEmpty()) MBtn("New card", "plus", main = true) { st.startNew(all); st.open(CScreen.New) }
            // Acts on the active cards of the books in view only, not on every book, and stays off
            // while busy.
            MBtn("Freeze all", "snowflake", off = st.busy) {
                st.freezeAll(p.cards.filter { it.status == "active" })
            }
            MBtn("Refresh", "arrow.clockwise") { st.round++ }
        }
        // One chip per book when more than one is connected.
        if (all.sources.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            // All clears the filter; each other chip filters by its book's kind.
            MChip("All", st.only == null) { st.filterTo(null) }
            all.sources.forEach { s -> MChip(s.name, st.only == s.kind) { st.filterTo(s.kind) } }
        }
        // A book that failed to read still lets the others show. Its problem is appended when
        // known, and trim drops the trailing space when it is not.
        all.sources.filter { !it.ok }.forEach { s ->
            MState("${s.name} couldn't be read just now. ${s.problem ?: ""}".trim(), warn = true)
        }
        // A pending amount that is zero or null adds no note.
        if (p.balances.isNotEmpty()) MKvs(p.balances.map { bal ->
            MKv("${AirwallexCards.nameOf(bal.source)} · ${bal.currency}", CW.money(bal.available, bal.currency),
                bal.pending?.takeIf { it != 0.0 }?.let { "${CW.money(it, bal.currency)} on its way" })
        })
        // The counts come from p, so they follow the book filter.
        MTabs(listOf(MTab("cards", "Cards", p.cards.size), MTab("holders", "Cardholders", p.holders.size),
            MTab("tx", "Spend", p.spend.size)), st.tab) { st.tab = it }
        if (st.tab == "holders") HolderList(p)
        if (st.tab == "tx") SpendView(st, p)
        // Holders and Spend stop here, so the search and the card list below draw only on the
        // Cards tab.
        if (st.tab != "cards") return@Column
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
            MSeg(listOf("open" to "Open", "frozen" to "Frozen", "closed" to "Closed"), st.filter) { st.filter = it }
            MSearch("Search cards", st.q, { st.q = it }, Modifier.weight(1f))
        }
        // Open means any status other than closed or frozen, so active, pending and unknown
        // statuses all land there. The search matches the name ignoring case, or the last four
        // digits as a substring; a card with no last4 matches only by name. For example, "42"
        // finds a card ending 4211.
        val shown = p.cards.filter { c ->
            when (st.filter) {
                "frozen" -> c.status == "frozen"
                "closed" -> c.status == "closed"
                else -> c.status != "closed" && c.status != "frozen"
            } && (st.q.isBlank() || c.name.contains(st.q.trim(), ignoreCase = true) || (c.last4 ?: "").contains(st.q.trim()))
        }
        // An empty page and an empty search result get different words.
        if (shown.isEmpty()) MEmpty(if (p.cards.isEmpty()) "No cards yet" else "No cards match",
            if (p.cards.isEmpty()) "Make one with New card." else "Try another search.")
        shown.forEach { c -> CardLine(st, c, p) }
    }
}

// One card in the list: its name, number, who holds it and how much of its limit is left.
@Composable
private fun CardLine(st: CS, c: AirwallexCards.Card, p: AirwallexCards.Page) {
    // The holder is found by id; an unknown id leaves the column blank.
    val holder = p.holders.firstOrNull { it.id == c.holder }?.name
    MRow(listOf(3f, 1.4f, 2f, 1.6f), open = { st.open(CScreen.Card(c.id)) }) {
        Column {
            T(c.name, Look.inter(14f, W.Semibold), Look.ink, maxLines = 1)
            // Brand, masked number and book name are joined by " · ", and missing parts are
            // dropped first.
            T(listOfNotNull(c.brand, c.last4?.let { "•••• $it" }, AirwallexCards.nameOf(c.src)).joinToString(" · "),
                Look.inter(12.5f), Look.ink3, maxLines = 1)
        }
        T(statusWord(c), Look.inter(13f), Look.ink2)
        T(holder ?: "", Look.inter(13f), Look.ink2, maxLines = 1)
        T(limitLine(c), Look.inter(13f), Look.ink, maxLines = 1)
    }
    // A note that CS keeps for this card shows under its row.
    st.said[c.id]?.let { MState(it, plain = true) }
}

// Who holds the cards, and which cards each one holds.
@Composable
private fun HolderList(p: AirwallexCards.Page) {
    if (p.holders.isEmpty()) MEmpty("No cardholders", "The people the cards are made out to show here.")
    p.holders.forEach { h ->
        val held = p.cards.filter { it.holder == h.id && it.src == (h.source ?: "airwallex") }
        MRow(listOf(2.5f, 1.5f, 4f)) {
            T(h.name, Look.inter(14f, W.Semibold), Look.ink, maxLines = 1)
            T(AirwallexCards.nameOf(h.source), Look.inter(13f), Look.ink3, maxLines = 1)
            T(if (held.isEmpty()) "No cards" else held.joinToString(" · ") { it.name }, Look.inter(13f), Look.ink2, maxLines = 1)
        }
    }
}

// The spend on every card: the month picked, in one currency when one is picked, with the twelve
// months up to this one and the shops the month's money went to.
@Composable
private fun SpendView(st: CS, p: AirwallexCards.Page) {
    // Rebuilt only when the page changes. It is given the first balance's currency, or null when
    // there are no balances.
    val m = remember(p) { SpendModel(p.spend, p.balances.firstOrNull()?.currency) }
    // at indexes m.months: m.last for this month, and one before it for last month.
    val at = if (st.period == "last") m.last - 1 else m.last
    val month = monthName(m.months[at])
    // rows holds every charge whose time falls in the picked month in this computer's zone,
    // whatever its status; a charge with an unreadable date falls in no month.
    val rows = p.spend.filter { x -> CW.date(x.at)?.withZoneSameInstant(ZoneId.systemDefault())?.let { YearMonth.from(it) } == YearMonth.from(m.months[at]) }
    // Money that left, as SpendModel counts it.
    val counted = rows.filter { (it.status == "paid" || it.status == "pending") && it.refund != true }
    // A charge with no currency is taken as m.cur.
    val curs = counted.map { it.currency ?: m.cur }.distinct()
    // Reruns when the view currency or the set of currencies changes. Rates already in st.rates,
    // keyed "from:to" such as "USD:AUD", are reused, and each currency still without a rate goes
    // into rateMissing.
    LaunchedEffect(st.viewCur, curs) {
        val to = st.viewCur ?: return@LaunchedEffect
        val missing = mutableSetOf<String>()
        for (c in curs) if ("$c:$to" !in st.rates) AirwallexCards.rate(c, to)?.let { st.rates["$c:$to"] = it } ?: missing.add(c)
        st.rateMissing = missing
    }
    // When converting, each amount is multiplied by its rate, or by 0.0 when none came, so unrated
    // spend adds nothing. With rates 1.5 and 1.0, 100 USD plus 20 AUD gives 170 AUD. Otherwise
    // there is one sum per currency, or zero in m.cur when nothing counted.
    val total = st.viewCur?.let { to -> CW.money(counted.sumOf { x -> x.amount * (st.rates["${x.currency ?: m.cur}:$to"] ?: 0.0) }, to) }
        ?: counted.groupBy { it.currency ?: m.cur }.map { (c, xs) -> CW.money(xs.sumOf { it.amount }, c) }.joinToString(" · ").ifEmpty { CW.money(0.0, m.cur) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
        MSeg(listOf("this" to "This month", "last" to "Last month"), st.period) { st.period = it }
        // The choices are As charged (the empty key), AUD, USD, every currency seen in spend or
        // balances, and the current view, with duplicates removed; picking the empty key sets
        // viewCur back to null.
        MSeg(listOf("" to "As charged") + (listOf("AUD", "USD") + p.spend.mapNotNull { it.currency } + p.balances.map { it.currency } + listOfNotNull(st.viewCur))
            .distinct().map { it to it },
            st.viewCur ?: "") { st.viewCur = it.ifEmpty { null } }
    }
    if (st.viewCur != null && st.rateMissing.isNotEmpty())
        MState("No rate from ${st.rateMissing.joinToString(", ")} to ${st.viewCur} just now, so that spend is left out of the total.", warn = true)
    // The count covers only paid or pending charges that are not refunds.
    MKvs(listOf(MKv("Spent in $month", total, charges(counted.size))))
    // These twelve-month figures come from SpendModel in m.cur alone, not in the view currency
    // picked above.
    MSection("Twelve months", aside = "${CW.money(m.total, m.cur)} in all, in ${m.cur}") {
        // The pace note shows only when m.paceUsed, and the quietest month only when m.quiet is
        // not null.
        MKvs(listOfNotNull(
            MKv("This month so far", CW.money(m.sums[m.last], m.cur), if (m.paceUsed) "On pace for ${CW.money(m.pace, m.cur)}" else null),
            MKv("Average month", CW.money(m.average, m.cur)),
            MKv("Busiest month", "${monthName(m.months[m.peak])} · ${CW.money(m.sums[m.peak], m.cur)}"),
            m.quiet?.let { MKv("Quietest month", "${monthName(m.months[it])} · ${CW.money(m.sums[it], m.cur)}") },
        ))
        // Newest month first.
        m.months.indices.reversed().forEach { i ->
            MRow(listOf(3f, 1.5f, 1.5f)) {
                T(monthName(m.months[i]), Look.inter(13.5f), Look.ink)
                T(charges(m.counts[i]), Look.inter(13f), Look.ink3)
                T(CW.money(m.sums[i], m.cur), Look.inter(13f, W.Medium), Look.ink)
            }
        }
    }
    MSection("By shop", aside = month) {
        // byShop uses the same index as months, so it follows the This month and Last month
        // choice.
        if (m.byShop[at].isEmpty()) MEmpty("No spend", "The shops the cards paid show here.")
        m.byShop[at].forEach { s ->
            MRow(listOf(3f, 1.5f, 1.5f)) {
                T(s.name, Look.inter(13.5f), Look.ink, maxLines = 1)
                T(charges(s.count), Look.inter(13f), Look.ink3)
                T(CW.money(s.amount, m.cur), Look.inter(13f, W.Medium), Look.ink)
            }
        }
    }
    MSection("Charges", aside = month) {
        if (rows.isEmpty()) MEmpty("No spend", "Charges on the cards show here.")
        // A charge's own cardName wins; otherwise the card name is looked up by id, and with
        // neither only the merchant shows.
        rows.forEach { x -> SpendLine(x, x.cardName ?: p.cards.firstOrNull { it.id == x.card }?.name) }
    }
}

/**
 * The full month name and four-digit year, in English whatever the machine's locale.
 */
private fun monthName(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))

/**
 * Only 1 takes the singular; 0 and every other count take the plural.
 */
private fun charges(n: Int): String = if (n == 1) "1 charge" else "$n charges"

// One charge: where, on which card when given, the day and the amount.
@Composable
private fun SpendLine(x: AirwallexCards.Spend, card: String? = null) {
    MRow(listOf(3f, 1.5f, 1.5f)) {
        T(listOfNotNull(x.merchant, card).joinToString(" · "), Look.inter(13.5f), Look.ink, maxLines = 1)
        T(PW.day(x.at), Look.inter(13f), Look.ink3)
        // Refunds get a leading +, and declined charges say so and draw in Look.bad.
        T((if (x.refund == true) "+" else "") + CW.money(x.amount, x.currency) +
            (if (x.status == "declined") " declined" else ""), Look.inter(13f, W.Medium),
            if (x.status == "declined") Look.bad else Look.ink)
    }
}

/**
 * An unknown status shows as given, with its first letter raised.
 */
private fun statusWord(c: AirwallexCards.Card): String = when (c.status) {
    "active" -> "Active"; "frozen" -> "Frozen"; "closed" -> "Closed"; "pending" -> "On its way"
    else -> c.status.replaceFirstChar { it.uppercase() }
}

/**
 * Empty when the card has no period, which the card page shows as None. The "left of" part comes
 * first only when remaining is known, and the cap shows without cents. For example, remaining 120
 * of 500 MONTHLY reads as 120 left of 500 a month.
 */
private fun limitLine(c: AirwallexCards.Card): String {
    val per = c.period ?: return ""
    val left = per.remaining?.let { "${CW.money(it, c.currency)} left of " } ?: ""
    return left + CW.money(per.amount, c.currency, true) + " " + when (per.interval) {
        "DAILY" -> "a day"; "WEEKLY" -> "a week"; "MONTHLY" -> "a month"; "YEARLY" -> "a year"
        "ALL_TIME" -> "in all"; else -> per.interval.lowercase()
    }
}

// One card's page: what it is, its actions, the edit and close panels, and its spend.
@Composable
private fun CardScreen(st: CS, c: AirwallexCards.Card, p: AirwallexCards.Page) {
    // Fetches only when no entry exists for this card, so a later round reuses the spend already
    // held.
    LaunchedEffect(c.id, st.round) {
        if (st.spend[c.id] == null) st.spend[c.id] = AirwallexCards.spend(c.id, c.src)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f), bottom = sdp(30f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        MBack("Cards", { st.open(null) })
        MTop(eyebrow = AirwallexCards.nameOf(c.src), title = c.name) {
            // A closed card gets no actions, and Freeze and Unfreeze exclude each other by status.
            // Each run passes the action, its arguments, the card id and a lambda for the words
            // about the outcome.
            val closed = c.status == "closed"
            if (!closed && c.status == "frozen") MBtn("Unfreeze", "play", off = st.busy) {
                st.run("unfreeze", mapOf("card" to c.id), c.id) { "${c.name} is back on." }
            }
            if (!closed && c.status != "frozen") MBtn("Freeze", "snowflake", off = st.busy) {
                st.run("freeze", mapOf("card" to c.id), c.id) { "${c.name} is frozen. Nothing can be charged to it." }
            }
            if (!closed) MBtn("Edit", "pencil") { st.startEdit(c) }
            if (!closed) MBtn("Show number", "eye", off = st.asking) { st.reveal(c) }
            if (!closed) MBtn("Close", "xmark", bad = true) { st.startClose() }
        }
        // Warnings and notes that CS keyed to this card; Undo shows while an undo entry is held
        // for it.
        st.warning[c.id]?.let { MState(it, warn = true) }
        st.said[c.id]?.let { MState(it, plain = true) }
        if (st.undo[c.id] != null) Row { MBtn("Undo", "arrow.uturn.backward", off = st.busy) { st.undoSave(c) } }
        // listOfNotNull drops rows with no value, so number, each-charge cap, purpose, holder and
        // temporary limit show only when known. A purpose key unknown to CW shows raw. The
        // temporary limit's end date shows raw when it cannot be read, and an overdue limit adds a
        // prompt.
        MKvs(listOfNotNull(
            MKv("Status", statusWord(c)),
            c.last4?.let { MKv("Number", "•••• $it") },
            MKv("Limit", limitLine(c).ifEmpty { "None" }),
            c.perCharge?.let { MKv("Each charge", CW.money(it, c.currency)) },
            c.purpose?.let { MKv("Purpose", CW.purpose(it) ?: it) },
            p.holders.firstOrNull { it.id == c.holder }?.let { MKv("Holder", it.name) },
            c.temp?.let { t -> MKv("Temporary limit", CW.money(t.amount, c.currency) + (t.until?.let { " until ${CW.date(it)?.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)) ?: it}" } ?: ""),
                if (t.overdue == true) "Past its end; take it off" else null) },
        ))
        // Details show only for the card they were fetched for, so moving to another card never
        // shows the previous card's number.
        st.shown?.takeIf { st.shownFor == c.id }?.let { d -> Details(st, d) }
        if (st.standIn) MState("This computer has no Windows Hello, so the sample goes on without it.", plain = true)
        // Edit and Close share one slot, so at most one of them shows; any other value draws
        // nothing.
        when (st.panel) {
            CPanel.Edit -> EditPanel(st, c)
            CPanel.Close -> ClosePanel(st, c)
            else -> {}
        }
        // Needs both the templimit part and an active card.
        if (st.canDo("templimit", c) && c.status == "active") TempPanel(st, c)
        MSection("Spend") {
            // null means the spend is still loading; an empty list means it loaded with no
            // charges.
            val rows = st.spend[c.id]
            when {
                rows == null -> MState("Loading spend…", plain = true)
                rows.isEmpty() -> MEmpty("No spend yet", "Charges on this card show here.")
                else -> rows.forEach { x -> SpendLine(x) }
            }
        }
    }
}

// The card's details after Windows Hello, with copy buttons; they hide again on their own.
@Composable
private fun Details(st: CS, d: AirwallexCards.Details) {
    MPanel {
        T("Hidden again in ${st.left} s", Look.inter(12.5f), Look.ink3)
        d.number?.let { n -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
            // The number is split into groups of four digits.
            T(n.chunked(4).joinToString(" "), Look.inter(16f, W.Semibold), Look.ink)
            MBtn(if (st.copied == "number") "Copied" else "Copy", small = true) { st.copySecret("number", n) }
        } }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(20f))) {
            // The month is padded to two digits and the year keeps its last two digits, so month 3
            // reads 03; a missing part shows as --.
            T("Expires ${d.expMonth?.toString()?.padStart(2, '0') ?: "--"}/${d.expYear?.rem(100)?.toString()?.padStart(2, '0') ?: "--"}",
                Look.inter(13.5f), Look.ink2)
            d.cvv?.let { v -> T("CVV $v", Look.inter(13.5f), Look.ink2)
                MBtn(if (st.copied == "cvv") "Copied" else "Copy", small = true) { st.copySecret("cvv", v) } }
        }
        d.name?.let { T(it, Look.inter(13f), Look.ink3) }
        Row { MBtn("Hide", "eye.slash", small = true) { st.hideShown() } }
    }
}

// Rename, purpose and the cap, saved with the controls that changed.
@Composable
private fun EditPanel(st: CS, c: AirwallexCards.Card) {
    // Fields read and write the edit state kept in CS, and st.problem is shown as the panel's
    // error.
    MPanel(problem = st.problem) {
        T("Edit ${c.name}", Look.inter(15f, W.Semibold), Look.ink)
        MField("Name", st.nameText, { st.nameText = it })
        // Purpose chips appear only when this card's tool takes a purpose.
        if (st.canDo("purpose", c)) FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            CW.purposes.forEach { (k, w) -> MChip(w, st.purposeText == k) { st.purposeText = k } }
        }
        if (st.canDo("limit", c)) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                MField("Cap", st.capText, { st.capText = it }, Modifier.weight(1f), prefix = "$", digits = true)
                MSeg(listOf("DAILY" to "Day", "WEEKLY" to "Week", "MONTHLY" to "Month", "YEARLY" to "Year"), st.interval) { st.interval = it }
            }
            MField("Each charge, at most (optional)", st.perText, { st.perText = it }, prefix = "$", digits = true)
        }
        // Shown when the card's controls failed to load.
        if (st.edFailed) MState("The card's controls couldn't be read, so only its name, purpose and cap can change.", warn = true)
        // Control chips draw only once edLoaded is set.
        if (st.edLoaded != null) Controls(st, c)
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            // Off while busy, with a blank name, or when the controls were read and edOK rejects
            // them. The purpose is sent only when it changed, the controls only when they were
            // read, and capChange decides the cap.
            MBtn("Save", main = true, off = st.busy || st.nameText.isBlank() || (st.edLoaded != null && !st.edOK(c))) {
                st.saveEdit(c, st.nameText.trim(),
                    st.purposeText?.takeIf { it != c.purpose },
                    if (st.edLoaded != null) st.wanted(c) else null,
                    st.capChange(c))
            }
            MBtn("Cancel") { st.panel = null }
        }
    }
}

// Closing can't be undone, so the word "close" is typed first.
@Composable
private fun ClosePanel(st: CS, c: AirwallexCards.Card) {
    MPanel(bad = true, problem = st.problem) {
        T("Close ${c.name}? It can't be opened again. Type close to go on.", Look.inter(14f), Look.ink)
        MField("close", st.closeWord, { st.closeWord = it })
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            // Enabled only when the typed word is "close" after trimming and lowercasing, so
            // "Close " also counts; run is called with inPanel = true.
            MBtn("Close the card", bad = true, off = st.busy || st.closeWord.trim().lowercase() != "close") {
                st.run("close", mapOf("card" to c.id), c.id, inPanel = true) { "${c.name} is closed." }
            }
            MBtn("Keep it") { st.panel = null }
        }
    }
}

// A limit above the usual one until the end of a chosen day, or taking it off.
@Composable
private fun TempPanel(st: CS, c: AirwallexCards.Card) {
    MSection("Temporary limit") {
        // With a temporary limit already on, only Take it off shows; otherwise the raise form
        // shows.
        if (c.temp != null) Row { MBtn("Take it off now", off = st.busy) { st.takeOff(c) } }
        else {
            if (st.edLoaded == null) MState("Open Edit to read the card's limits first.", plain = true)
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                MField("Amount", st.tempAmount, { st.tempAmount = it }, Modifier.weight(1f), prefix = "$", digits = true)
                // The keys are day counts, and the selected key is the number of days from today
                // to tempDay, so a tempDay 1, 7 or 30 days away lights a choice and any other
                // lights none. Picking one sets tempDay that many days ahead.
                MSeg(listOf("1" to "Tomorrow", "7" to "A week", "30" to "A month"),
                    java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), st.tempDay).toString()) {
                    st.tempDay = java.time.LocalDate.now().plusDays(it.toLong())
                }
                // Raise stays off while busy or until tempOK holds.
                MBtn("Raise", main = true, off = st.busy || !st.tempOK) { st.raise(c) }
            }
        }
    }
}

// A new card: its book, name, cap, how often the cap runs and what it is for.
@Composable
private fun NewCardScreen(st: CS, all: AirwallexCards.Page) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f), bottom = sdp(30f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        MBack("Cards", { st.open(null) })
        MTop(eyebrow = "Cards", title = "New card")
        // Book chips show only when more than one book can make cards; makeWith switches the book
        // and is given the whole page.
        val makers = st.makers(all)
        if (makers.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            makers.forEach { s -> MChip(s.name, st.newSrc == s.kind) { st.makeWith(s.kind, all) } }
        }
        MField("What it's for, as its name", st.newName, { st.newName = it })
        // A tool whose plan reads the limit rows takes its cap and period from them.
        val plan = st.newPlan(all)
        // With plan.many the single Cap field hides, because LimitRows holds the caps.
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
            if (!plan.many) MField("Cap", st.newCap, { st.newCap = it }, Modifier.weight(1f), prefix = "$", digits = true)
            MSeg(listOf("AUD" to "AUD", "USD" to "USD"), st.newCur) { st.newCur = it }
        }
        if (plan.many) LimitRows(st)
        else MSeg(listOf("DAILY" to "Day", "WEEKLY" to "Week", "MONTHLY" to "Month", "YEARLY" to "Year"), st.newEvery) { st.newEvery = it }
        MChip("Use once", st.newSingle) { st.newSingle = !st.newSingle }
        // Only the chosen book's holders are offered; with one holder or none, no chooser shows.
        val hs = AirwallexCards.only(all, st.newSrc).holders
        if (hs.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            hs.forEach { h -> MChip(h.name, st.newHolder == h.id) { st.newHolder = h.id } }
        }
        if (st.fuller(all)) FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            CW.purposes.forEach { (k, w) -> MChip(w, st.newPurpose == k) { st.newPurpose = k } }
        }
        st.problem?.let { MState(it, warn = true) }
        Spacer(Modifier.fillMaxWidth())
        Row {
            // Off while busy, when the name is blank, when plan.cap is not above zero, or, with
            // many limits, until limitsOK holds.
            MBtn("Make the card", main = true,
                off = st.busy || st.newName.isBlank() || plan.cap <= 0.0 || (plan.many && !st.limitsOK)) { st.makeCard(all) }
        }
    }
}

// The card's spend limits, one row each with its period, and the most for one charge.
@Composable
private fun LimitRows(st: CS) {
    // key(l.id) keeps each row's field state with its own limit, so removing a middle row never
    // moves typed text into the next row.
    st.edLimits.forEach { l ->
        key(l.id) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                MField("Cap", l.amount, { l.amount = it }, Modifier.weight(1f), prefix = "$", digits = true)
                MSeg(listOf("DAILY" to "Day", "WEEKLY" to "Week", "MONTHLY" to "Month", "YEARLY" to "Year"), l.interval) { l.interval = it }
                // Remove shows only when more than one row exists, so at least one limit always
                // remains.
                if (st.edLimits.size > 1) MBtn("Remove", small = true) { st.edLimits.remove(l) }
            }
        }
    }
    // Offered only when the tool takes many limits; a new row starts with a blank cap and a
    // monthly period.
    if (st.part("manyLimits")) Row { MBtn("Add a limit", "plus", small = true) { st.edLimits.add(EditLim("", "MONTHLY")) } }
    MField("Each charge, at most (optional)", st.edPer, { st.edPer = it }, prefix = "$", digits = true)
    // limitsWhy shows only once some row has an amount typed, so an untouched form draws no
    // warning.
    st.limitsWhy.takeIf { it.isNotEmpty() && st.edLimits.any { it.amount.isNotBlank() } }?.let { MState(it, warn = true) }
}

// What the card can be used for, once its controls are read: the merchants it is kept to, the
// kinds of shop, and the ways it can pay.
@Composable
private fun Controls(st: CS, c: AirwallexCards.Card) {
    if (st.part("merchants")) {
        T("Only at these merchants", Look.inter(13f, W.Semibold), Look.ink2)
        if (st.edMerchants.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            // Tapping a chosen merchant removes it from the selection.
            st.edMerchants.forEach { m -> MChip(m.name, true) { st.edMerchants = st.edMerchants - m } }
        }
        // Each keystroke also starts a merchant search in CS for the card's book.
        MSearch("Find a merchant", st.merchantQ, { st.merchantQ = it; st.search(it, c.src) })
        // Hits show only while merchantFor is non-empty; the first eight are offered, and each
        // toggles in or out by id.
        st.merchantHits?.takeIf { st.merchantFor.isNotEmpty() }?.let { hits ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                hits.take(8).forEach { m ->
                    MChip(m.name, st.edMerchants.any { it.id == m.id }) {
                        st.edMerchants = if (st.edMerchants.any { it.id == m.id }) st.edMerchants.filter { it.id != m.id }
                            else st.edMerchants + m
                    }
                }
            }
        }
    }
    if (st.part("categories")) {
        T("Only in these kinds of shop", Look.inter(13f, W.Semibold), Look.ink2)
        // Uses the categories read from the card's controls when given, else CW's fixed list.
        val all = st.edLoaded?.allCategories ?: CW.categories.map { AirwallexCards.Cat(it.first, it.second) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            all.forEach { k -> MChip(k.name, k.code in st.edCats) {
                st.edCats = if (k.code in st.edCats) st.edCats - k.code else st.edCats + k.code
            } }
        }
    }
    if (st.part("types")) {
        val t = st.edTypes
        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            // A null type counts as on. A tap sets it to false when it was on and to true when it
            // was off, so null, then false, then true.
            MChip("Online", t.online != false) { st.edTypes = t.copy(online = t.online == false) }
            MChip("Tap and pay", t.contactless != false) { st.edTypes = t.copy(contactless = t.contactless == false) }
            MChip("Overseas", t.international != false) { st.edTypes = t.copy(international = t.international == false) }
            MChip("Cash", t.cash != false) { st.edTypes = t.copy(cash = t.cash == false) }
        }
    }
}

