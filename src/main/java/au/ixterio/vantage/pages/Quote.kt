/*
 * Builds the quote page from the JSON that QuoteStore holds. The page has a header with warning
 * and owing chips, a client card, an optional picture fold, a matrix of service, hardware and care
 * tiles, and an invoice panel with totals. Taps on tiles, business counts, typed prices and
 * payment stages change a collection or field on QuoteStore (picked, prices, hardware, manualCare,
 * staffCount, stages) and then call reprice with the page's coroutine scope. Displayed ex-tax
 * figures are multiplied by 1.1 to add 10%, and typed figures are divided by 1.1 before they are
 * stored. The store also holds the section collapse state, the client search results and the
 * chosen client, so these outlive recomposition and pushed pages.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.net.int
import androidx.compose.ui.unit.IntOffset
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.ui.Segment
import au.ixterio.vantage.ui.B3Segments
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BSheetFrame
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import androidx.compose.foundation.layout.height
import au.ixterio.vantage.ui.SF
import androidx.compose.foundation.layout.ColumnScope
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.PageTop
import androidx.compose.foundation.layout.IntrinsicSize
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.AppSettings
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.ui.rememberHover
import kotlin.math.max
import androidx.compose.foundation.border
import au.ixterio.vantage.ui.softShadow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.getObj
import kotlinx.coroutines.launch

/**
 * Locale handed to String.format in splitTerms, so the instalment is written with a full stop as
 * the decimal mark whatever the device locale is.
 */
private val AU: Locale = Locale.ENGLISH

/** Joins short facts with a middle dot. */
private fun facts(t: List<String>): String = t.joinToString(" \u00b7 ")

/**
 * The quote page: a header with warning and owing chips, then the client card,
 * picture, matrix and invoice panel, stacked when narrow and side by side when wide.
 */
@Composable
fun QuotePage(b: Business) {
    // The single scope passed to clear, reprice and the edit callbacks below.
    // rememberCoroutineScope cancels it when the page leaves composition.
    val scope = rememberCoroutineScope()
    val st = QuoteStore
    // Keyed on Unit, so the store is started and the owing ledger loaded once each time the page
    // enters composition, not on every recomposition. start is called before loadOwing.
    LaunchedEffect(Unit) {
        st.start()
        Quotes.loadOwing()
    }
    BSheetFrame {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = sdp(30f), top = sdp(24f), end = sdp(30f), bottom = sdp(18f)),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Eyebrow("Brightwork")
                    T("Quote", Look.inter(34f, W.Black, -1f), Look.ink)
                }
                val q = st.quote
                // Info-level warnings are left out of the chip's count, so a quote with only info
                // warnings shows no chip. The sheet still receives the full list, info rows
                // included. For example, two warn entries and one info entry read "2 to check".
                val warnings = q.list("warnings").filter { it.str("level") != "info" }
                if (warnings.isNotEmpty()) {
                    QuoteChip("${warnings.size} to check", "exclamationmark.triangle", Look.warn) {
                        PageStack.push("Quote") { WarningsPage(q.list("warnings")) }
                    }
                }
                // The chip appears only once an owing ledger has loaded. An empty ledger reads
                // "Nobody owes you" with a check mark. Otherwise the chip shows the total owed,
                // plus the late amount when overdue is above zero, which also switches it to the
                // warning tint. Tapping it goes to the Money section.
                Quotes.owing?.let { o ->
                    QuoteChip(
                        if (o.rows.isEmpty()) "Nobody owes you"
                        else money(o.total) + " owed" +
                                (if (o.overdue > 0.0) " \u00b7 " + money(o.overdue) + " late" else ""),
                        if (o.rows.isEmpty()) "checkmark" else "clock",
                        if (o.overdue > 0.0) Look.warn else Look.ink3
                    ) { Nav.go(PanelSection.Money) }
                }
                // Clear sits after the chips at the row's end and hands the page scope to the
                // store's clear.
                T("Clear", Look.inter(14f, W.Medium), Look.ink2,
                    Modifier.padding(start = 6.dp).press { st.clear(scope) })
            }
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The breakpoint scales with s. Below 1000·s dp everything stacks in one scrolling
                // column, with the invoice capped at 560 scaled width. At or above it, the left
                // column scrolls on its own beside a fixed 440-wide invoice column. With s at 1,
                // an 800 dp window stacks and a 1200 dp window splits.
                if (maxWidth < (1000f * s).dp) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(start = sdp(30f), top = 2.dp, end = sdp(30f), bottom = 28.dp)
                    ) {
                        ClientCard()
                        // The fold shows only when the quote carries a "picture" object; the wide
                        // layout repeats the same check.
                        if (st.quote?.o("picture") != null) {
                            Box(Modifier.padding(top = sdp(10f))) { PictureFold() }
                        }
                        Box(Modifier.padding(top = sdp(18f))) { Matrix(scope) }
                        Box(Modifier.padding(top = sdp(24f)).widthIn(max = sdp(560f))) {
                            // No panel is drawn until a quote exists, while Matrix shows its
                            // loading line in the meantime.
                            st.quote?.let { InvoicePanel(it, scope) }
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(sdp(26f))) {
                        Column(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .verticalScroll(rememberScrollState())
                                .padding(start = sdp(30f), top = 2.dp, bottom = 28.dp)
                        ) {
                            ClientCard()
                            if (st.quote?.o("picture") != null) {
                                Box(Modifier.padding(top = sdp(10f))) { PictureFold() }
                            }
                            Box(Modifier.padding(top = sdp(18f))) { Matrix(scope) }
                        }
                        Box(
                            Modifier
                                .width(sdp(440f))
                                .fillMaxHeight()
                                .verticalScroll(rememberScrollState())
                                .padding(top = 2.dp, end = sdp(30f), bottom = 28.dp)
                        ) {
                            st.quote?.let { InvoicePanel(it, scope) }
                        }
                    }
                }
            }
        }
        // A non-null trouble message is drawn as a red pill at the bottom centre. It stays until
        // the store sets trouble back to null.
        st.trouble?.let { t ->
            Box(Modifier.fillMaxSize().padding(bottom = 20.dp), contentAlignment = Alignment.BottomCenter) {
                T(t, Look.inter(13f, W.Semibold), Color.White,
                    Modifier
                        .background(Look.bad, RoundedCornerShape(50))
                        .padding(horizontal = 16.dp, vertical = 10.dp))
            }
        }
    }
}

/** A split payment's terms: count and instalment, deposit and duration. */
private fun splitTerms(split: JsonObject?): String? {
    // A null split means there is no split payment, and callers then draw no terms line.
    if (split == null) return null
    // A missing count prints as 0 and a missing deposit as money(0.0). listOfNotNull drops a
    // missing duration, so no stray separator is left. With count 3 and instalment_amount 49.5,
    // the first fact reads "3 £49.50 each".
    return facts(listOfNotNull((split.int("count") ?: 0).toString() + " £" +
            String.format(AU, "%.2f", split.dbl("instalment_amount")) + " each",
        "deposit " + money(split.dbl("deposit") ?: 0.0), split.str("duration")))
}

/**
 * The warnings sheet: each of the quote's warnings as a row, info ones muted.
 */
@Composable
private fun WarningsPage(list: List<JsonObject>) {
    BSheetFrame {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(start = sdp(30f), top = sdp(24f), end = sdp(30f), bottom = sdp(18f)),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Eyebrow("Quote")
                T("Before you send", Look.inter(34f, W.Black, -1f), Look.ink)
                T("wrong details create call-backs - fix these first",
                    Look.inter(12f * s, W.Semibold), Look.ink3)
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(start = sdp(30f), top = sdp(4f), end = sdp(30f), bottom = sdp(26f)),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (w in list) {
                    // Only the "info" level is muted with the info icon. Any other level, or none
                    // at all, takes the warning tint and triangle.
                    val info = w.str("level") == "info"
                    val tint = if (info) Look.ink3 else Look.warn
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Look.card, RoundedCornerShape(Look.rField))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(if (info) "info.circle" else "exclamationmark.triangle", sdp(12f), tint,
                            Modifier.width(sdp(14f)))
                        // A warning without text still draws its row, with an empty label.
                        T(w.str("text") ?: "", Look.inter(13f, W.Semibold), Look.ink)
                    }
                }
            }
        }
    }
}


/**
 * The client, reference and payment rows; a client can also be taken
 * from an open invoice through the magnifier.
 */
@Composable
private fun ClientCard() {
    // A local flag for the open-invoice popup. It is not kept in the store, so it is forgotten
    // once the card leaves composition.
    var open by remember { mutableStateOf(false) }
    val st = QuoteStore

    Column(
        Modifier
            .fillMaxWidth()
            .background(Look.card, RoundedCornerShape(Look.rPanel))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("CLIENT", Look.inter(11f, W.Heavy), Look.ink4,
                Modifier.width(110.dp), letterSpacing = 1f)
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The magnifier opens the popup and starts reloading the owing ledger straight
                // away. The popup lists whatever ledger is loaded and shows a reading message
                // while there is none.
                PressOpacity({ open = true; Quotes.loadOpenInvoices() }) {
                    Icon("doc.text.magnifyingglass", sdp(11f), Look.ink3, Modifier.width(sdp(14f)))
                }
                Box(Modifier.weight(1f)) {
                    PickField(st.clientName, "Client") { term ->
                        // The name is stored before the search is scheduled, so the field keeps
                        // what was typed whatever the search returns; a blank name is not searched.
                        st.setName(term)
                        if (term.isBlank()) return@PickField
                        st.scheduleClientSearch(term)
                    }
                }
            }
        }

        // Set when the client was taken from an open invoice. The warning is kept to one line and
        // is indented to line up under the field.
        if (st.invoiceClient) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(110.dp))
                T("from open invoice - replace: sending will mark it paid",
                    Look.inter(11f, W.Semibold), Look.warn,
                    Modifier.weight(1f), max = 1)
            }
        }
        // Search results appear under the field, one row per client. Each row joins name and phone
        // with " - " and drops empty parts; tapping a row hands that client to pickClient.
        if (st.clients.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(110.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (c in st.clients) {
                        PressOpacity({ st.pickClient(c) }) {
                            T(listOfNotNull(c.str("name"), c.str("phone"))
                                .filter { it.isNotEmpty() }.joinToString(" - "),
                                Look.inter(12f, W.Semibold), Look.ink, max = 1)
                        }
                    }
                }
            }
        }

        // A new client, or the picked one edited, in the client form.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(110.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // New client pushes a shared client form. Edit appears only when the current
                // client has an id. Its completion callback pops the form and calls scopeReload
                // with the id it passes back, so the reloaded copy becomes the selected client.
                BQuiet("New client") { PageStack.push("Quote", ComposableSingletonsQuote.clientForm) }
                st.client?.str("id")?.let { id ->
                    BQuiet("Edit") { PageStack.push("Quote") { ClientForm(id) { PageStack.back(); scopeReload(it) } } }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            T("REFERENCE", Look.inter(11f, W.Heavy), Look.ink4,
                Modifier.width(110.dp), letterSpacing = 1f)
            // Every keystroke goes straight to setReference; the field keeps no text of its own
            // and shows whatever the store holds.
            TextInput(st.reference, Modifier.weight(1f),
                placeholder = "Quote reference (optional)", height = 34) { st.setReference(it) }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            T("PAYMENT", Look.inter(11f, W.Heavy), Look.ink4,
                Modifier.width(110.dp), letterSpacing = 1f)
            // Schedules are labelled from their name, count and instalment, and a null entry reads
            // "Payment as invoiced". The chosen entry, null included, is handed to setSchedule.
            Picker(st.schedules, Modifier.weight(1f), labelWidth = 220.dp, label = { s ->
                if (s == null) "Payment as invoiced"
                else "${s.str("name") ?: ""} - ${(s.int("count") ?: 0)} after ${money(s.dbl("instalment_amount") ?: 0.0)}"
            }) { st.setSchedule(it) }
        }

        // The terms line shows only while the store holds a split, and it repeats under the
        // invoice panel.
        splitTerms(st.split)?.let { terms ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(110.dp))
                T(terms, Look.inter(11f, W.Bold), Look.accentSoft)
            }
        }
    }
    // The popup is drawn outside the card's column. Dismissing it or picking an invoice clears
    // open.
    if (open) {
        PickerSheet("Duplicate a client", "") { open = false }
    }
}

@Composable
private fun QuoteChip(title: String, icon: String, tint: Color, action: () -> Unit) {
    // press comes before padding, so the padded area belongs to the tap target. The single,
    // unwrapped title keeps every chip the same scaled height.
    Row(
        modifier = Modifier
            .height(32f.sdp())
            .background(Look.sunk, RoundedCornerShape(10.dp))
            .press { action() }
            .padding(horizontal = 12f.sdp()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SF(icon, 12f * s, tint)
        T(title, Look.inter(13f, W.Medium), Look.ink, maxLines = 1, softWrap = false)
    }
}

// A full-width raised surface that stacks its content in a column.
@Composable private fun QuoteCard(radius: Float = 16f, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().bSurface(radius, Look.raised), content = content)
}

// The picture page: the page heading, then one section per billing option with a bar per item.
@Composable
fun PicturePage() {
    val p = o(QuoteStore.quote, "picture")
    PageTop("The picture", "Every price drawn to scale. List prices, GST included.") { }
    Column(Modifier.widthIn(max = sdp(820f)).padding(top = sdp(24f)),
        verticalArrangement = Arrangement.spacedBy(sdp(20f))) {
        // The two groups are drawn in this fixed order. A group with no bars is skipped entirely,
        // heading included.
        listOf("ones" to "One-off", "monthly" to "Monthly").forEach { (key, label) ->
            val bars = list(p, key)
            if (bars.isNotEmpty()) {
                // Scale is pegged to the group max so the biggest bar fills the track.
                val max = bars.maxOf { dbl(it, "inc") ?: 0.0 }.coerceAtLeast(1.0)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BSectionTitle(label)
                    bars.forEach { bar ->
                        val on = bool(bar, "on") == true
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // label: fixed width, one line
                            T(str(bar, "name") ?: "",
                                Look.inter(13.5f, if (on) W.Semibold else W.Regular),
                                if (on) Look.ink else Look.ink2, Modifier.width(sdp(220f)),
                                maxLines = 1)
                            // linear bar: width = max(4dp, inc/max * maxWidth), filled for .on
                            BoxWithConstraints(Modifier.weight(1f).height(sdp(12f))) {
                                // frac is this bar's share of the group's largest. With a largest
                                // of 500 and a bar of 125, frac is 0.25 and the bar fills a
                                // quarter of the track. The 1.0 floor on max keeps an all-zero
                                // group from dividing by zero.
                                val frac = ((dbl(bar, "inc") ?: 0.0) / max).toFloat()
                                // Even a zero-priced bar keeps 4 dp so it stays visible.
                                Box(Modifier.width(maxOf(4.dp, maxWidth * frac)).fillMaxHeight()
                                    .background(if (on) Look.accent else Look.rule2, RoundedCornerShape(3.dp)))
                            }
                            // value; monthly rows carry a /mo suffix
                            T((money(dbl(bar, "inc") ?: 0.0)) +
                                    (if (key == "monthly") "/mo" else ""),
                                Look.inter(13f, W.Semibold, tabular = true),
                                Look.ink, Modifier.width(sdp(110f)))
                        }
                    }
                }
            }
        }
    }
}

// Matrix layout of the service, hardware and care blocks on the quote page.
@Composable
private fun Matrix(scope: CoroutineScope) {
    val st = QuoteStore
    // Until a quote exists only the loading line is drawn and the function returns, so no block is
    // composed.
    val q = st.quote ?: run {
        T("Loading prices…", Look.inter(14f), Look.ink3, Modifier.padding(top = 40.dp)); return
    }
    val services = q.list("allServices")
    Column(verticalArrangement = Arrangement.spacedBy(sdp(13f))) {
        // Row 1: staff + site
        if (services.matrixHas("staff") && services.matrixHas("site")) {
            // IntrinsicSize.Min makes both boxes as tall as the taller block.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(3f)) { ServiceBlock("staff", 3, scope) }
                Box(Modifier.weight(2f)) { ServiceBlock("site", 2, scope) }
            }
        } else {
            ServiceBlock("staff", 3, scope); ServiceBlock("site", 3, scope)
        }
        // web, then infra
        ServiceBlock("web", 5, scope)
        ServiceBlock("infra", 5, scope)
        // hardware + advisory
        val hw = q.list("allHardware")
        // Hardware and advisory share a row at 4:1 under the same id test. Otherwise hardware, if
        // any, goes full width and advisory gets 4 columns.
        if (hw.isNotEmpty() && services.matrixHas("advisory")) {
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(4f)) { HardwareBlock(scope) }
                Box(Modifier.weight(1f)) { ServiceBlock("advisory", 1, scope) }
            }
        } else {
            if (hw.isNotEmpty()) HardwareBlock(scope)
            ServiceBlock("advisory", 4, scope)
        }
        // care (if present)
        if (q.list("allCare").isNotEmpty()) CareBlock(scope)
        // Anything else
        val known = listOf("staff","site","web","infra","advisory")
        // Any store group whose id is not one of these five gets its own 5-column block after
        // care.
        st.groups.filter { it.str("id") !in known }.forEach { g -> ServiceBlock(g.str("id") ?: "", columns = 5, scope = scope) }
    }
}

/**
 * Matches on each entry's id field, not on its group field.
 */
private fun List<JsonObject>.matrixHas(id: String): Boolean = any { it.str("id") == id }

// Service id → SF Symbol name for service blocks
private fun symbol(id: String): String = when (id) {
    "staff" -> "person.2"; "site" -> "mappin"; "web" -> "globe"; "infra" -> "gearshape"; "advisory" -> "lightbulb"
    "front-desk" -> "person.wave"; "onsite" -> "building"; "connect" -> "link"; "security" -> "lock"
    "website" -> "globe"; "integration" -> "link"; "ecommerce" -> "cart"; "audit" -> "magnifyingglass"
    "care" -> "heart"; "backup" -> "externaldrive"; "workflow" -> "arrow.triangle.branch"; "webapp" -> "iphone"
    "front-desk-care" -> "heart"; "store-care" -> "bag"; "website-care" -> "globe"; "webapp-care" -> "iphone"; "essentials-care" -> "heart"
    "ups" -> "bolt"; "net-small" -> "wifi"; "hardware" -> "cpu"
    "box" -> "cube"; "box-custom" -> "cube"; "net-large" -> "network"; "essentials" -> "server.rack"; "cloud-setup" -> "cloud"
    "staff-extra" -> "person.2"; "connect-plus" -> "link"; "google-ads" -> "megaphone"
    else -> "circle.grid"
}

@Composable
private fun SectionBlock(
    title: String,
    icon: String,
    sub: String?,
    count: Int,
    columns: Int,
    id: String,
    lead: (@Composable () -> Unit)? = null,
    tiles: List<@Composable () -> Unit>,
) {
    val store = QuoteStore
    // Collapse state lives in the store's collapsed collection keyed by block id. It survives
    // recomposition and is shared by any block with the same id.
    val collapsed = store.collapsed.contains(id)
    Column(verticalArrangement = Arrangement.spacedBy(sdp(10f)), modifier = Modifier.fillMaxWidth()) {
        // Tapping the header toggles the section's collapsed state
        Row(
            Modifier.fillMaxWidth().height(sdp(28f)).press { if (collapsed) store.collapsed.remove(id) else store.collapsed.add(id) },
            horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(sdp(18f))) {
                SF(icon, 14f * s, color = Look.ink2)
            }
            T(title, Look.inter(18f, W.Bold, tracking = -0.3f), color = Look.ink, maxLines = 1, softWrap = false)
            // The count badge is hidden at zero.
            if (count > 0) {
                Box(
                    Modifier.defaultMinSize(sdp(20f), sdp(20f)).background(Look.sunk, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    T("$count", Look.inter(12f, W.Semibold), color = Look.ink2)
                }
            }
            // The subtitle takes the leftover width and ellipsises, so the chevron always stays at
            // the far end.
            Box(Modifier.weight(1f)) { sub?.let { T(it, Look.inter(13.5f), color = Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
            Box(Modifier.rotate(if (collapsed) -90f else 0f)) { SF("chevron.down", 11f * s, color = Look.ink3) }
        }
        if (!collapsed) {
            // The lead, which holds ServiceBlock's counted staff tiles, sits above the grid and
            // collapses with it.
            lead?.invoke()
            // tiles are cut into rows of columns. Seven tiles in 5 columns give a row of 5 and a
            // row of 2 padded by 3 spacers.
            for (row in tiles.chunked(columns)) {
                // IntrinsicSize.Min with fillMaxHeight stretches every tile in a row to the
                // tallest one.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(sdp(9f))) {
                    for (t in row) Box(Modifier.weight(1f).fillMaxHeight()) { t() }
                    // Pad a short last row so tiles keep the same width
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * A getter, so the setting is read again on every use and a change shows on the next
 * recomposition.
 */
private val hidden get() = !AppSettings.showMargins

/**
 * When hidden, only hours are shown, cut down by toInt: 2.9 gives "2 h" and zero gives an empty
 * string. When shown, cost and profit come first, with the cost part dropped when it is zero, then
 * hours when above zero. Cost 0, profit 200 and 3 hours give "Makes … · 3 h".
 */
private fun serviceMeta(s: JsonObject): String {
    if (hidden) {
        val h = dbl(s, "hours") ?: 0.0
        return if (h > 0) "${h.toInt()} h" else ""
    }
    val cost = dbl(s, "costEx") ?: 0.0
    val profit = dbl(s, "profitEx") ?: 0.0
    val hrs = dbl(s, "hours") ?: 0.0
    val parts = if (cost > 0) listOf("Costs ${money(cost)}", "makes ${money(profit)}") else listOf("Makes ${money(profit)}")
    return facts(parts + if (hrs > 0) listOf("${hrs.toInt()} h") else emptyList())
}

/** One service group: an optional staff-counts panel and a grid of the group's other services. */
@Composable
private fun ServiceBlock(id: String, columns: Int, scope: CoroutineScope) {
    val st = QuoteStore
    val q = st.quote ?: return
    val grp = st.groups.firstOrNull { str(it, "id") == id } ?: return
    // Services are matched to the block by their group field. The block draws nothing without a
    // quote, a store group with this id, or at least one service.
    val rows = list(q, "allServices").filter { str(it, "group") == id }
    if (rows.isEmpty()) return
    // Countable services become the lead, drawn with business counters; the rest become grid
    // tiles.
    val sample = rows.filter { bool(it, "countable") == true }
    val others = rows.filter { bool(it, "countable") != true }
    // The asked column count is capped by the tile count and never drops below 1. Asking 5 with 2
    // tiles gives 2, and with no tiles gives 1. The badge counts services that are on, lead
    // included.
    SectionBlock(title = str(grp, "n") ?: id, icon = symbol(id),
        sub = str(grp, "d"), count = rows.count { bool(it, "on") == true },
        columns = minOf(columns, maxOf(1, others.size)),
        id = id,
        lead = if (sample.isEmpty()) null else {
            @Composable {
                Column(verticalArrangement = Arrangement.spacedBy(sdp(9f))) {
                    sample.forEach { svc ->
                        val toggle = remember(svc, scope) { { toggleService(st, scope, str(svc, "id") ?: "") } }
                        StaffTile(svc, scope, toggle)
                    }
                }
            }
        },
        tiles = others.map { svc ->
            @Composable {
                val sid = str(svc, "id") ?: ""
                // The list price is struck through only when a discount above zero applies.
                Tile(on = bool(svc, "on") == true, name = str(svc, "name") ?: "",
                    icon = symbol(sid), struck = (dbl(svc, "discountEx") ?: 0.0)
                        .takeIf { it > 0.0 }?.let { money(dbl(svc, "listInc") ?: 0.0) },
                    margin = serviceMeta(svc),
                    action = remember(sid, scope) { { toggleService(st, scope, sid) } },
                    price = {
                        if (bool(svc, "includedInTier") == true) {
                            // Tier-included services show "Included" in place of a price, so there
                            // is no price edit for them.
                            T("Included", Look.inter(14f, W.Black), Look.accent2)
                        } else PriceTag("from ${money(dbl(svc, "chargedInc") ?: 0.0)}",
                            edited = bool(svc, "edited") == true, current =
                                ((dbl(svc, "chargedEx") ?: 0.0) +
                                    (dbl(svc, "discountEx") ?: 0.0)) * 1.1,
                            list = dbl(svc, "listInc"),
                            set = remember(sid, scope) { { v: Double? ->
                                if (v == null) st.prices.remove(sid) else st.prices[sid] = v
                                // A null value removes this id's override and any other value
                                // replaces it; the quote is repriced either way.
                                st.reprice(scope)
                            } })
                    }
                )
            }
        })
}

@Composable
private fun StaffTile(sv: JsonObject, scope: CoroutineScope, toggle: () -> Unit) {
    val st = QuoteStore
    val on = bool(sv, "on") == true
    // qty floors at 1, so a missing or zero qty displays as 1.
    val qty = max(1, int_(sv, "qty") ?: 1)
    val each = money(dbl(sv, "eachInc") ?: 0.0)
    // There are three subtitle cases. Off shows the list price and the per-extra price. On with
    // one business names the extra price. On with more counts the extras, so a qty of 3 reads "1
    // business + 2 more, … each at list".
    val sub = if (!on) "From " + money(dbl(sv, "listInc") ?: 0.0) + " for the first business, " + each + " for each one after"
              else if (qty == 1) "One business \u00b7 each extra business " + each
              else "1 business + " + (qty - 1) + " more, " + each + " each at list"
    val (src, hover) = rememberHover()
    val sid = str(sv, "id") ?: ""
    Row(Modifier.fillMaxWidth().quoteTileBack(on, hover).press(source = src) { toggle() }
        .padding(horizontal = sdp(14f), vertical = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(sdp(32f)).background(if (on) Look.sunk else Look.raised.copy(alpha = .5f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center) { SF(symbol(sid), 14f * s, if (on) Look.ink else Look.ink3) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T(str(sv, "name") ?: "", Look.inter(15f, W.Semibold), if (on) Look.ink else Look.ink2)
            T(sub, Look.inter(12.5f), Look.ink3)
            Box(modifier = Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
                QuoteMargin(serviceMeta(sv), on)
            }
        }
        // Business count.
        Row(Modifier.background(Look.sunk, RoundedCornerShape(8.dp)), verticalAlignment = Alignment.CenterVertically) {
            // The minus is dimmed and ignores presses at 1. The plus has no limit here; setStaff
            // clamps the count at 50.
            Box(Modifier.size(sdp(26f), sdp(30f)).alpha(if (qty > 1) 1f else .35f)
                .press(qty > 1) { setStaff(st, sid, scope, qty - 1) },
                contentAlignment = Alignment.Center) { SF("minus", 10.5f * s, if (on) Look.ink else Look.ink3) }
            T(qty.toString(), Look.inter(15f, W.Bold, monospaceDigits = true),
                if (on) Look.ink else Look.ink3, Modifier.widthIn(min = sdp(22f)))
            Box(Modifier.size(sdp(26f), sdp(30f))
                .press { setStaff(st, sid, scope, qty + 1) },
                contentAlignment = Alignment.Center) { SF("plus", 10.5f * s, if (on) Look.ink else Look.ink3) }
        }
        // Priced like the grid tiles: current is the pre-discount ex-tax price plus 10%, and a
        // null edit clears the override before repricing.
        PriceTag("from " + money(dbl(sv, "chargedInc") ?: 0.0), bool(sv, "edited") == true,
            ((dbl(sv, "chargedEx") ?: 0.0) + (dbl(sv, "discountEx") ?: 0.0)) * 1.1,
            dbl(sv, "listInc")) { v -> if (v == null) st.prices.remove(sid) else st.prices[sid] = v; st.reprice(scope) }
        Box(modifier = Modifier.padding(top = 2.dp), contentAlignment = Alignment.TopStart) {
            Tick(on)
        }
    }
}

/**
 * On tiles get a shadow, a raised fill and an accent border. Off tiles sit sunk with a border only
 * while hovered.
 */
@Composable private fun Modifier.quoteTileBack(on: Boolean, hover: Boolean): Modifier {
    val shape = RoundedCornerShape(12.dp)
    return this
        .then(if (on) Modifier.softShadow(0.10f, 6f, 2f, radius = 12.dp) else Modifier)
        .background(if (on) Look.raised else Look.sunk, shape)
        .border(width = if (on) 1.5.dp else 1.dp,
            color = if (on) Look.accent.copy(alpha = 0.85f) else if (hover) Look.rule2 else Color.Transparent,
            shape = shape)
}

@Composable private fun Tick(on: Boolean) {
    Box(
        modifier = Modifier.size(17.dp)
            .background(if (on) Look.accent else Color.Transparent, RoundedCornerShape(5.dp))
            .border(1.5.dp, if (on) Look.accent else Look.ink3.copy(alpha = 0.6f), RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center,
    ) { if (on) SF("checkmark", 8.5f, Look.onAccent) }
}

// Splits the quote's text on its separator, shows the other details first,
// then the "makes" part beneath them, in the accent colour when on.
@Composable
private fun QuoteMargin(text: String, on: Boolean) {
    // Splits on the same separator that facts joins with. The first part starting with "makes", in
    // any case, is pulled out. "Costs X · makes Y · 3 h" shows "Costs X · 3 h" above "Makes Y".
    val parts = text.split(" · ")
    val makes = parts.firstOrNull { it.lowercase().startsWith("makes") }
    val rest = parts.filter { !it.lowercase().startsWith("makes") }
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        if (rest.isNotEmpty()) T(rest.joinToString(" · "), Look.inter(11.5f), Look.ink3)
        if (makes != null) T(makes.replaceFirstChar { it.uppercase() }, Look.inter(11.5f, W.Medium), if (on) Look.accent2 else Look.ink3)
    }
}

// Tile for a quote option: its title row, optional struck-through text, price row and margin note.
@Composable
private fun Tile(
    on: Boolean, name: String, icon: String, struck: String?, margin: String?,
    action: () -> Unit, locked: Boolean = false, price: @Composable () -> Unit,
) {
    // locked only dims the tile to 0.85. Presses still reach action, so each caller guards its own
    // action.
    val (src, h) = rememberHover()
    Column(
        Modifier.fillMaxWidth().fillMaxHeight().heightIn(min = sdp(104f)).quoteTileBack(on, h)
            .alpha(if (locked) 0.85f else 1f)
            .press(interactionSource = src, action = action).padding(sdp(12f)),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            T(
                name, style = Look.inter(14f, W.Semibold), color = if (on) Look.ink else Look.ink2,
                modifier = Modifier.weight(1f), maxLines = 3,
            )
            Tick(on)
        }
        // Pushes the notes and the price row to the bottom of the tile.
        Spacer(Modifier.weight(1f).heightIn(min = 6.dp))
        struck?.let {
            T(it, style = Look.inter(11.5f).copy(textDecoration = TextDecoration.LineThrough), color = Look.ink3)
        }
        // The price slot sits on the left and the icon is pushed to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            price()
            Spacer(Modifier.weight(1f))
            SF(icon, size = 12f * s, color = Look.ink3)
        }
        // Shown only for a non-empty margin.
        margin?.takeIf { it.isNotEmpty() }?.let {
            Box(Modifier.padding(top = 3.dp)) { QuoteMargin(it, on) }
        }
    }
}

@Composable
private fun HardwareBlock(scope: CoroutineScope) {
    val st = QuoteStore
    val hw = st.quote.list("allHardware")
    val icon = symbol("hardware")
    // Tier-included items are left out of the count even though they are drawn ticked.
    val count = hw.count { it.bool("on") == true && it.bool("ridesInTier") != true }
    SectionBlock("Hardware", icon, null, count, 4, "hardware", tiles = hw.map { h ->
        @Composable {
            val hid = h.str("id") ?: ""
            // Tier-included or upgraded-included items are drawn locked, and their action ignores
            // taps.
            val fixed = h.bool("ridesInTier") == true || h.bool("includedUpgraded") == true
            // A tier-included item shows as ticked even when its own on flag is false.
            val isOn = h.bool("on") == true || h.bool("ridesInTier") == true
            // When the estimate figures are hidden the meta is blank.
            val meta = when {
                hidden -> ""
                h.bool("ridesInTier") == true -> "Costs you ${money(h.dbl("costEx") ?: 0.0)}"
                // Items with no sell price show only what they cost.
                (h.dbl("sellEx") ?: 0.0) == 0.0 -> "Costs about ${money(h.dbl("costEx") ?: 0.0)}"
                else -> facts(listOf("Costs ${money(h.dbl("costEx") ?: 0.0)}", "makes ${money(Math.round(h.dbl("profitEx") ?: 0.0).toDouble())}"))
            }
            Tile(
                on = isOn,
                name = h.str("name") ?: "",
                icon = symbol(hid),
                struck = null,
                margin = meta,
                locked = fixed,
                action = {
                    if (!fixed) {
                        // Flips the id's membership in the store's hardware collection and then
                        // reprices.
                        if (hid in st.hardware) st.hardware.remove(hid) else st.hardware.add(hid)
                        st.reprice(scope)
                    }
                },
                price = {
                    if (h.bool("ridesInTier") == true) {
                        T("Included", Look.inter(14f, W.Black), Look.accent2)
                    } else {
                        // Upgraded included items carry a "+" stamp.
                        val stamp = if (h.bool("includedUpgraded") == true) "+" else ""
                        // With no sell price yet the label asks for one instead of showing a figure.
                        val hasSell = (h.dbl("sellEx") ?: 0.0) != 0.0
                        // A list price is offered only when listEx is above zero, raised by 10%,
                        // so 200 becomes 220. current is sellInc as it stands, with no further
                        // 10%. An item with a sell of zero reads "Set a price".
                        PriceTag(label = stamp + if (hasSell) money(h.dbl("sellInc") ?: 0.0) else "Set a price", edited = h.bool("edited") == true, current = h.dbl("sellInc") ?: 0.0, list = (h.dbl("listEx") ?: 0.0).takeIf { it > 0 }?.let { it * (1 + 10.0 / 100.0) }, set = remember(hid, scope) { { v -> if (v == null) st.prices.remove(hid) else st.prices[hid] = v; st.reprice(scope) } })
                    }
                },
            )
        }
    })
}

// Builds the care block, which lists the care items as tiles with their prices
// and feeds them to the section block.
@Composable
private fun CareBlock(scope: CoroutineScope) {
    val st = QuoteStore
    val care = list(st.quote, "allCare")
    // Columns are held between 3 and 6. Two items give 3 columns with one spacer, and 8 items give
    // rows of 6 and 2.
    SectionBlock(
        "Monthly care", symbol("care"), null,
        count = care.count { bool(it, "on") == true },
        columns = care.size.coerceIn(3, 6),
        id = "care",
        tiles = care.map { c -> @Composable {
            val cid = str(c, "id") ?: ""
            // Free items show "Included" and a margin of "given away", and are never struck.
            val free = bool(c, "freeWithTier") == true
            Tile(bool(c, "on") == true, str(c, "name") ?: "",
                symbol(cid),
                margin = if (hidden) "" else if (free)
                    facts(listOf("Costs ${money(dbl(c, "costEx") ?: 0.0)}/mo", "given away")) else
                    facts(listOf("Costs ${money(dbl(c, "costEx") ?: 0.0)}",
                        "makes ${money(dbl(c, "profitEx") ?: 0.0)}/mo")),
                struck = if (bool(c, "edited") == true && !free)
                    money((dbl(c, "listEx") ?: 0.0) * 1.1) else null,
                locked = bool(c, "required") == true,
                action = { if (bool(c, "required") != true) {
                    // Stores the opposite of the item's current on flag in manualCare, so each tap
                    // leaves an explicit on or off override rather than adding or removing an
                    // entry. Required items ignore the tap.
                    st.manualCare[cid] = bool(c, "on") != true
                    st.reprice(scope)
                } },
            ) {
                if (free) T("Included", Look.inter(14f, W.Black), Look.accent2)
                else {
                    val monthly = dbl(c, "monthlyInc") ?: 0.0
                    PriceTag(money(monthly) + "/mo", bool(c, "edited") == true,
                        monthly, (dbl(c, "listEx") ?: 0.0) * 1.1) { v ->
                        if (v == null) st.prices.remove(cid) else st.prices[cid] = v
                        st.reprice(scope)
                    }
                }
            }
        } },
    )
}

// A large and a small line of quote text in a bottom-aligned row.
@Composable private fun Fig(big: String, small: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
        T(big, Look.inter(15f, W.Bold, tabular = true), color = Look.ink)
        T(small, Look.inter(12.5f), color = Look.ink3, modifier = Modifier.padding(bottom = 1.dp))
    }
}

// A label/value row. A leading row uses the larger font, a top gap and lets the label fill the width;
// otherwise the pair is pushed to the end and the value gets a minimum width.
@Composable
private fun Sum(left: String, right: String, leading: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = if (leading) 6.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!leading) Spacer(Modifier.weight(1f))
        T(left, Look.inter(if (leading) 14f else 13f),
            color = if (leading) Look.ink else Look.ink2,
            modifier = if (leading) Modifier.weight(1f) else Modifier,
        )
        // The 96-wide minimum lines up non-leading values in one right-aligned column.
        Box(modifier = if (leading) Modifier else Modifier.widthIn(min = sdp(96f)), contentAlignment = Alignment.CenterEnd) {
            T(right, Look.inter(if (leading) 14f else 13f, W.Semibold, italic = true),
                color = Look.ink,
                maxLines = 1,
            )
        }
    }
}

fun scopeReload(select: String? = null) {
  // Runs on a new Main-dispatcher scope that belongs to no page, so it keeps going after the form
  // that triggered it has been popped.
  kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
    // A failed request is absorbed by runCatching. The client list keeps its previous contents,
    // and the reselection below still runs.
    runCatching {
      val o = Http.json("GET", Http.join(Addresses.evaluator, "api/clients"),
        mapOf("X-Pulse-Actor" to "Avery (Vantage)"))
      QuoteStore.clients = getObj(o).list("clients")
    }
    // The client to reselect is the given id, or else the current client's id. When the list has
    // no match, the current client is kept as it was.
    val id = select ?: QuoteStore.client?.str("id")
    QuoteStore.client = QuoteStore.clients.firstOrNull { it.str("id") == id } ?: QuoteStore.client
  }
}

private fun hasGroup(services: List<JsonObject>, id: String): Boolean =
  services.any { it.str("group") == id }

private fun toggleService(st: QuoteStore, scope: CoroutineScope, sid: String) {
  // Flips the id's membership in picked and then reprices. Both lead staff tiles and grid tiles
  // use this path.
  if (st.picked.contains(sid)) st.picked.remove(sid) else st.picked.add(sid)
  st.reprice(scope)
}

// Staff count is kept between 1 and 50; the service is picked as soon as it is adjusted.
private fun setStaff(st: QuoteStore, sid: String, scope: CoroutineScope, n: Int) {
  // The count is clamped before use: 0 becomes 1 and 51 becomes 50.
  val next = n.coerceIn(1, 50)
  // Changing the count picks the service first. An unchanged count then returns without repricing.
  if (!st.picked.contains(sid)) st.picked.add(sid)
  if (next == st.staffCount && st.picked.contains(sid)) return
  // staffCount is a single value on the store, not one per service. This service's price override
  // is dropped so the new count is priced without it.
  st.staffCount = next
  st.prices.remove(sid)
  st.reprice(scope)
}

// The typed price includes 10% tax; the ex-tax amount is handed on.
internal fun usePrice(typed: MutableState<String>, set: (Double) -> Unit, open: MutableState<Boolean>) {
  // "$" signs and thousands commas are stripped first. "1,100" parses to 1100.0, set receives
  // 1000.0 and open is cleared. Text that does not parse calls nothing and leaves open as it is.
  typed.value.replace("$", "").replace(",", "").toDoubleOrNull()?.let {
    set(it / 1.1)
    open.value = false
  }
}

/** The open invoices are the owing ledger; this reloads it for the client sheet. */
fun Quotes.loadOpenInvoices() {
    // Launched on a new Main-dispatcher scope, so the reload does not depend on the composable
    // that asked for it.
    CoroutineScope(Dispatchers.Main).launch { loadOwing() }
}

/** The picture's fold on the quote page: one row that opens the picture. */
@Composable
private fun PictureFold() {
    QuoteCard { ComposableSingletonsQuote.quoteCard(this) }
}

/**
 * The invoice side of the quote: every ticked line with its price, the one-off and monthly
 * totals, how it is paid, and raising it.
 */
@Composable
private fun InvoicePanel(quote: JsonObject, scope: CoroutineScope) {
    val st = QuoteStore
    QuoteCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            T("INVOICE", Look.inter(11f, W.Bold), Look.ink3)
            val p = quote.o("picture")
            // Totals are summed from the picture's ticked lines. The one-off total shows even at
            // zero, while the monthly lines and total appear only when monthly lines exist.
            val ones = p.list("ones").filter { it.bool("on") == true }
            val monthly = p.list("monthly").filter { it.bool("on") == true }
            if (ones.isEmpty() && monthly.isEmpty()) {
                T("Nothing is ticked yet.", Look.inter(13f), Look.ink3)
            }
            ones.forEach { Sum(it.str("name") ?: "", money(it.dbl("inc") ?: 0.0)) }
            Sum("One-off, inc GST", money(ones.sumOf { it.dbl("inc") ?: 0.0 }), leading = true)
            if (monthly.isNotEmpty()) {
                monthly.forEach { Sum(it.str("name") ?: "", money(it.dbl("inc") ?: 0.0) + "/mo") }
                Sum("Monthly, inc GST", money(monthly.sumOf { it.dbl("inc") ?: 0.0 }) + "/mo", leading = true)
            }
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                T("Payments", Look.inter(13.5f, W.Medium), Look.ink2, Modifier.weight(1f))
                // Stages run from 1 to 3. Choosing one sets stages and reprices, so the split
                // terms below follow the new stage count.
                B3Segments(listOf(1 to "In full", 2 to "Two", 3 to "Three").map { (n, w) ->
                    Segment(w, st.stages == n) { st.stages = n; st.reprice(scope) }
                })
            }
            splitTerms(st.split)?.let { T(it, Look.inter(12f, W.Semibold), Look.ink3) }
            Box(Modifier.padding(top = 8.dp)) { Raise() }
        }
    }
}

/** A one-line field that hands each edit to [set]. */
@Composable
private fun TextInput(value: String, modifier: Modifier = Modifier, placeholder: String = "", height: Int = 34, set: (String) -> Unit) {
    Box(
        modifier.height(height.dp).background(Look.sunk, RoundedCornerShape(9.dp)).padding(horizontal = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn under the field in the same box, only while value is empty.
        if (value.isEmpty()) T(placeholder, Look.inter(13f), Look.ink3, maxLines = 1)
        BasicTextField(value, set, Modifier.fillMaxWidth(), textStyle = Look.inter(13f, color = Look.ink),
            singleLine = true, cursorBrush = SolidColor(Look.accent))
    }
}

/** The client field: what is typed goes to [search]. */
@Composable
private fun PickField(value: String, placeholder: String, search: (String) -> Unit) {
    TextInput(value, Modifier.fillMaxWidth(), placeholder) { search(it) }
}

/** A choice among [items], each shown by [label]; the last one picked stays shown. */
@Composable
private fun <V> Picker(items: List<V>, modifier: Modifier = Modifier, labelWidth: Dp = 200.dp, label: (V) -> String, pick: (V) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // shown starts as the first item and is remembered without a key, so a later change to items
    // does not reset it. With no items the label is blank.
    var shown by remember { mutableStateOf(items.firstOrNull()) }
    Box(modifier) {
        Row(
            Modifier.height(34.dp).background(Look.sunk, RoundedCornerShape(9.dp)).press { open = true }.padding(horizontal = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            T(if (items.isEmpty()) "" else label(shown ?: items.first()), Look.inter(13f, W.Medium), Look.ink,
                Modifier.widthIn(max = labelWidth), maxLines = 1)
            SF("chevron.down", 10f * s, Look.ink3)
        }
        if (open) {
            // IntOffset is in pixels, so the menu opens 38·s pixels below the field's top edge.
            Popup(offset = IntOffset(0, (38f * s).toInt()), onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true)) {
                Column(Modifier.background(Look.raised, RoundedCornerShape(10.dp)).padding(6.dp)) {
                    items.forEach { v ->
                        T(label(v), Look.inter(13f), Look.ink,
                            Modifier.fillMaxWidth().clickable { shown = v; open = false; pick(v) }.padding(8.dp), maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * The open invoices to take a client from: picking one takes its client and marks the quote as
 * replacing that invoice.
 */
@Composable
private fun PickerSheet(title: String, sub: String, dismiss: () -> Unit) {
    // Rows come from the owing ledger. Null means it has not loaded yet, and an empty list means
    // nothing is open.
    val rows = Quotes.owing?.rows
    Popup(alignment = Alignment.Center, onDismissRequest = dismiss, properties = PopupProperties(focusable = true)) {
        Column(
            Modifier.width(sdp(420f)).background(Look.raised, RoundedCornerShape(14.dp)).padding(sdp(18f)),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            T(title, Look.inter(17f, W.Bold), Look.ink)
            if (sub.isNotEmpty()) T(sub, Look.inter(12.5f), Look.ink3)
            when {
                rows == null -> T("Reading the open invoices\u2026", Look.inter(13f), Look.ink3)
                rows.isEmpty() -> T("There are no open invoices.", Look.inter(13f), Look.ink3)
                else -> rows.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().clickable { QuoteStore.pickInvoice(r); dismiss() }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        T(r.who, Look.inter(13.5f, W.Semibold), Look.ink, Modifier.weight(1f), maxLines = 1)
                        // Overdue invoices show their amount in the warning tint.
                        T(money(r.amount), Look.inter(13f), if (r.overdue) Look.warn else Look.ink2)
                    }
                }
            }
        }
    }
}

/** A symbol at [size], as the quote's rows draw it. */
@Composable
private fun Icon(name: String, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    // Passes the Dp's raw number, so SF receives 12 for 12.dp.
    SF(name, size.value, tint, modifier)
}

/** [content] that runs [action] when pressed. */
@Composable
private fun PressOpacity(action: () -> Unit, content: @Composable () -> Unit) {
    // The press target is the whole box, so any part of the content triggers action.
    Box(Modifier.press { action() }) { content() }
}
