package au.ixterio.vantage.pages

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

/**
 * Used only with String.format so that amounts always get a dot before two decimals whatever the
 * device locale, e.g. 25.5 becomes "25.50".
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
    val scope = rememberCoroutineScope()
    val st = QuoteStore
    // Keyed on Unit, so it runs once each time the page enters composition, not on every
    // recomposition.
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
                // A warning with no "level" still counts here, since null is not "info". Only
                // non-info warnings are counted for the chip.
                val warnings = q.list("warnings").filter { it.str("level") != "info" }
                if (warnings.isNotEmpty()) {
                    QuoteChip("${warnings.size} to check", "exclamationmark.triangle", Look.warn) {
                        // The sheet gets the full list, so info warnings appear there muted even
                        // though the chip does not count them.
                        PageStack.push("Quote") { WarningsPage(q.list("warnings")) }
                    }
                }
                // The chip stays hidden while owing is null. With rows, it reads money(total) + "
                // owed", and the late part and warn tint are added only when overdue is above
                // zero.
                Quotes.owing?.let { o ->
                    QuoteChip(
                        if (o.rows.isEmpty()) "Nobody owes you"
                        else money(o.total) + " owed" +
                                (if (o.overdue > 0.0) " \u00b7 " + money(o.overdue) + " late" else ""),
                        if (o.rows.isEmpty()) "checkmark" else "clock",
                        if (o.overdue > 0.0) Look.warn else Look.ink3
                    ) { Nav.go(PanelSection.Money) }
                }
                T("Clear", Look.inter(14f, W.Medium), Look.ink2,
                    Modifier.padding(start = 6.dp).press { st.clear(scope) })
            }
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Below 1000 scaled dp everything shares one scroll. At or above it, the left
                // column and the invoice panel each scroll on their own.
                if (maxWidth < (1000f * s).dp) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(start = sdp(30f), top = 2.dp, end = sdp(30f), bottom = 28.dp)
                    ) {
                        ClientCard()
                        // The picture fold is shown only when the quote carries a "picture"
                        // object.
                        if (st.quote?.o("picture") != null) {
                            Box(Modifier.padding(top = sdp(10f))) { PictureFold() }
                        }
                        Box(Modifier.padding(top = sdp(18f))) { Matrix(scope) }
                        // Capped at 560 scaled dp so the panel does not stretch across a wide
                        // single column.
                        Box(Modifier.padding(top = sdp(24f)).widthIn(max = sdp(560f))) {
                            // Nothing is drawn here until a quote exists.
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
                        // A fixed 440 scaled dp for the invoice panel; the left column takes all
                        // remaining width.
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
        // The message shows only while trouble is non-null. RoundedCornerShape(50) is a
        // percentage, giving a pill at any text length.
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
    // A null split yields null, which hides the terms row in ClientCard.
    if (split == null) return null
    // A missing count shows as 0, and a missing duration is dropped by listOfNotNull. For example,
    // count 4 and instalment 25.5 read "4 £25.50 each · deposit …".
    return facts(listOfNotNull((split.int("count") ?: 0).toString() + " £" +
            String.format(AU, "%.2f", split.dbl("instalment_amount")) + " each",
        "deposit " + money(split.dbl("deposit")), split.str("duration")))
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
                    .verticalScroll(rememberScrollState())
                    .padding(start = sdp(30f), top = sdp(4f), end = sdp(30f), bottom = sdp(26f)),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (w in list) {
                    // As with the chip count, only an exact "info" level is muted; anything else
                    // is tinted as a warning.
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
                        // A warning without text still draws a row, with its icon and empty text.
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
    // Kept in this composable only, so the sheet is closed again whenever the card leaves
    // composition.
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
                // Opening the sheet and requesting open invoices happen in one press, so the sheet
                // may show before the list arrives.
                PressOpacity({ open = true; Quotes.loadOpenInvoices() }) {
                    Icon("doc.text.magnifyingglass", sdp(11f), Look.ink3, Modifier.width(sdp(14f)))
                }
                Box(Modifier.weight(1f)) {
                    PickField(st.clientName, "Client") { term ->
                        if (term.isBlank()) return@PickField
                        // The name is stored before the search is scheduled, so the field keeps
                        // what was typed whatever the search returns.
                        st.setName(term)
                        st.scheduleClientSearch(term)
                    }
                }
            }
        }

        // Shown only when the client came from an open invoice, as sending then affects that
        // invoice.
        if (st.invoiceClient) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(110.dp))
                T("from open invoice - replace: sending will mark it paid",
                    Look.inter(11f, W.Semibold), Look.warn,
                    Modifier.weight(1f), max = 1)
            }
        }
        if (st.clients.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(110.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (c in st.clients) {
                        PressOpacity({ st.pickClient(c) }) {
                            // Missing or empty name and phone are dropped, and a client with
                            // neither shows an empty line.
                            T(listOfNotNull(c.str("name"), c.str("phone"))
                                .filter { it.isNotEmpty() }.joinToString(" - "),
                                Look.inter(12f, W.Semibold), Look.ink, max = 1)
                        }
                    }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            T("REFERENCE", Look.inter(11f, W.Heavy), Look.ink4,
                Modifier.width(110.dp), letterSpacing = 1f)
            TextInput(st.reference, Modifier.weight(1f),
                placeholder = "Quote reference (optional)", height = 34) { st.setReference(it) }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            T("PAYMENT", Look.inter(11f, W.Heavy), Look.ink4,
                Modifier.width(110.dp), letterSpacing = 1f)
            Picker(st.schedules, Modifier.weight(1f), labelWidth = 220.dp, label = { s ->
                if (s == null) "Payment as invoiced"
                else "${s.str("name") ?: ""} - ${(s.int("count") ?: 0)} after ${money(s.dbl("instalment_amount"))}"
            }) { st.setSchedule(it) }
        }

        // The row appears only when a split exists.
        splitTerms(st.split)?.let { terms ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(110.dp))
                T(terms, Look.inter(11f, W.Bold), Look.accentSoft)
            }
        }
    }
    if (open) {
        // Dismissal resets open, which is the only way the sheet closes.
        PickerSheet("Duplicate a client", "") { open = false }
    }
}
