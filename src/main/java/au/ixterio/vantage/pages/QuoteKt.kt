/*
 * Renders three quote-page pieces that read and write shared QuoteStore state: an editable price
 * label, the go-live date and raise controls, and the invoice preview. PriceTag keeps only its own
 * popup flag and typed text. It reports a new price through its set callback, as the typed
 * GST-inclusive figure divided by 1.1, or as null to go back to the list price. Raise reads
 * QuoteStore's client, quote and go-live date, writes the date back from a calendar popup, and
 * offers the raise buttons only when a client with an email and at least one line exist. Those
 * buttons push QuoteEditor onto PageStack, which lists the ticked one-off and monthly lines of the
 * quote's picture with a total for each group.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.o
import au.ixterio.vantage.ui.PageTop
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.PageStack
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A price label. Hovering it shows a pencil; clicking opens a small popup to type a price.
 * The tint marks a price that has been edited. ("from $44" shows only the $44 in full size,
 * with "from" small and quiet.)
 */
@Composable
internal fun PriceTag(label: String, edited: Boolean, current: Double, list: Double?, set: (Double?) -> Unit) {
    // Local to this tag: a click sets it, and dismissing, Escape, a readable price or the reset
    // button clears it.
    var open by remember { mutableStateOf(false) }
    val (src, hover) = rememberHover()
    Box {
        Row(
            Modifier
                .background(
                    when {
                        // Edited is checked before hover, so an edited price keeps its tint while
                        // the pointer is over it.
                        edited -> Look.tint
                        hover -> Look.sunk
                        else -> Color.Transparent
                    }, RoundedCornerShape(6.dp)
                )
                .press(hoverSource = src) { open = true }
                .padding(horizontal = 5.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Only the exact "from " prefix, space included, splits the label: "from $44" draws a
            // small "from" and then "$44", while any other label is drawn whole in the large
            // style.
            if (label.startsWith("from ")) {
                T("from", style = Look.inter(11.5f), color = Look.ink3, modifier = Modifier.padding(bottom = 2.dp))
            }
            T(label.removePrefix("from "), style = Look.inter(16f, W.Bold, editable = true), color = Look.ink)
            // The pencil appears on hover and stays whenever the price is edited; the accent
            // colour marks the edited case.
            if (edited || hover) {
                SF("pencil", size = 9f * s, color = if (edited) Look.accent2 else Look.ink3)
            }
        }
        if (open) {
            // The popup sits 30 scaled units below the tag and is focusable, so it gets key events
            // and a tap outside closes it through onDismissRequest.
            Popup(offset = IntOffset(0, (30f * s).toInt()), onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
                // what's typed, seeded from the current price
                var typed by remember { mutableStateOf("%.2f".format(Locale.ROOT, current)) }
                /** Parse the typed price and set it; anything unreadable leaves the price as it was. */
                fun use() {
                    typed.toDoubleOrNull()?.let { set(it / 1.1); open = false }
                }
                Column(
                    Modifier
                        .width(sdp(320f)).softShadow(0.2f, 16f, 6f, 14.dp)
                        .background(Look.sheet, RoundedCornerShape(14.dp))
                        .border(1.dp, Look.rule2, RoundedCornerShape(14.dp)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    T("A price for this quote", style = Look.inter(15f, W.Bold), color = Look.ink)
                    // The list-price hint shows only when a list price is known.
                    list?.let {
                        T(
                            "List price ${money(it)}, GST included.",
                            style = Look.inter(12.5f), color = Look.ink3,
                        )
                    }
                    // the editable figure, in a bordered field
                    Row(
                        Modifier
                            .fillMaxWidth().height(40.dp)
                            .background(Look.paper, RoundedCornerShape(10.dp))
                            .border(1.dp, Look.rule2, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        T("$", style = Look.inter(15f, W.Semibold), color = Look.ink3)
                        val focus = remember { FocusRequester() }
                        BasicTextField(
                            value = typed, onValueChange = { typed = it },
                            modifier = Modifier.weight(1f).focusRequester(focus)
                                .onPreviewKeyEvent { ev ->
                                    when {
                                        // Only key-down events are acted on, so Enter's key-up
                                        // cannot run use() a second time. Keys other than Enter
                                        // and Escape return false and reach the text field as
                                        // normal typing.
                                        ev.type != KeyEventType.KeyDown -> false
                                        ev.key == Key.Enter -> { use(); true }
                                        ev.key == Key.Escape -> { open = false; true }
                                        else -> false
                                    }
                                },
                            textStyle = Look.inter(15f, W.Semibold, editable = true, color = Look.ink),
                            singleLine = true,
                            cursorBrush = SolidColor(Look.accent2),
                        )
                        // Keyed on Unit, this runs once when the popup content enters composition,
                        // so the caret is in the field at once and typing needs no click.
                        LaunchedEffect(Unit) { focus.requestFocus() }
                        T("inc GST", style = Look.inter(12f), color = Look.ink3)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        BPrimary("Use this price", "checkmark") { use() }
                        // The reset is offered only for an edited price; it passes null to set and
                        // closes the popup.
                        if (edited) BQuiet("List price") { set(null); open = false }
                    }
                }
            }
        }
    }
}

/**
 * English keeps the day and month names of the go-live date the same whatever the device locale.
 */
private val AU: Locale = Locale.ENGLISH

@Composable
internal fun Raise() {
    // QuoteStore is shared, so the go-live date written below is the one other pages read.
    val st = QuoteStore
    var calendar by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Go-live date", Look.inter(13.5f, W.Medium), Look.ink2,
                Modifier.weight(1f))
            Box {
                Row(
                    Modifier.height(sdp(32f)).background(Look.sunk, RoundedCornerShape(9.dp))
                        .press { calendar = true }
                        .padding(horizontal = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SF("calendar", 12f * s, Look.ink)
                    // The pattern gives an abbreviated weekday, the day without a leading zero,
                    // the full month name and a four-digit year.
                    T(
                        st.goLive.format(DateTimeFormatter.ofPattern("EEE d MMMM yyyy", AU)),
                        Look.inter(13.5f, W.Medium, tabular = true),
                        Look.ink
                    )
                    SF("chevron.down", 10f * s, Look.ink3)
                }
                if (calendar) {
                    Popup(offset = IntOffset(0, (36f * s).toInt()),
                        onDismissRequest = { calendar = false },
                        properties = PopupProperties(focusable = true)) {
                        // A picked day is written straight into QuoteStore.goLive, and then the
                        // popup closes.
                        MonthCalendar(st.goLive) {
                            st.goLive = it
                            calendar = false
                        }
                    }
                }
            }
        }

        // Why the quote cannot be raised yet, or null when it can.
        val c = st.client
        // The checks run in order and only the first failing one is shown. A null email and an
        // empty email both count as missing. The client's label falls back from business to name
        // to "The client", so a client with no business field but with a name is named by that
        // name.
        val hold: String? = when {
            c == null -> "Choose a client first."
            str(c, "email").isNullOrEmpty() ->
                "${str(c, "business") ?: str(c, "name") ?: "The client"} has no email. Add one in Pulse first."
            list(st.quote, "lines").isEmpty() -> "Nothing is ticked yet."
            else -> null
        }
        if (hold != null) {
            T(hold, Look.inter(13.0f, W.Medium), Look.bad)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // All three buttons push the same QuoteEditor page under the title "Quote";
                // nothing here raises or sends the invoice.
                BPrimary("Process") {
                    PageStack.push("Quote") { QuoteEditor() }
                }
                BQuiet("Send a payment link") {
                    PageStack.push("Quote") { QuoteEditor() }
                }
                BQuiet("Save as draft") {
                    PageStack.push("Quote") { QuoteEditor() }
                }
            }
            T("Raising the invoice works in Vantage on the Mac for now; it comes to Windows once tested with you.",
                Look.inter(12.0f), Look.ink3)
        }
    }
}

/**
 * The invoice as it would be raised: the client, the reference, each ticked line and the totals.
 * Raising it stays on the Mac for now.
 */
@Composable
fun QuoteEditor() {
    val st = QuoteStore
    // The client's own "name" field comes first; clientName is used when there is no client or
    // that field is null.
    val who = st.client?.str("name") ?: st.clientName
    // Empty parts are dropped before joining, so with an empty reference the subtitle is just the
    // name, with no stray dot.
    PageTop("Invoice", listOf(who, st.reference).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")) {
        ComposableSingletonsQuote.doneAction(this)
    }
    Column(Modifier.widthIn(max = sdp(640f)).padding(top = sdp(24f)), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val p = st.quote.o("picture")
        listOf("ones" to "One-off", "monthly" to "Monthly").forEach { (key, label) ->
            val on = p.list(key).filter { it.bool("on") == true }
            // A line counts only when its "on" flag is exactly true; a missing or false flag hides
            // it. A group with no ticked lines loses its heading and total as well.
            if (on.isNotEmpty()) {
                T(label, Look.inter(13.5f, W.Semibold), Look.ink2, Modifier.padding(top = 8.dp))
                on.forEach { line ->
                    Row {
                        T(line.str("name") ?: "", Look.inter(13.5f), Look.ink, Modifier.weight(1f))
                        // A line without "inc" shows money(0.0); "/mo" is added only to lines in
                        // the monthly group.
                        T(money(line.dbl("inc") ?: 0.0) + if (key == "monthly") "/mo" else "", Look.inter(13.5f, W.Semibold), Look.ink)
                    }
                }
                Row {
                    T("Total, inc GST", Look.inter(14f, W.Semibold), Look.ink, Modifier.weight(1f))
                    // The total sums the same ticked lines, with a missing "inc" counted as 0:
                    // lines of 44 and 66 give money(110.0). The monthly total carries no "/mo".
                    T(money(on.sumOf { it.dbl("inc") ?: 0.0 }), Look.inter(14f, W.Bold), Look.ink)
                }
            }
        }
        T("Raising the invoice works in Vantage on the Mac for now; it comes to Windows once tested with you.",
            Look.inter(12.0f), Look.ink3, Modifier.padding(top = 12.dp))
    }
}
