package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BMonogram
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.awt.Desktop
import java.net.URI
import java.time.Instant

/** One order: what was ordered, what it came to, who ordered it
 *  and what was done about it. */
@Composable
private fun CafeOrderBody(
    d: CafeOrder.Detail,
    call: Call?,
    looked: Boolean,
    assistant: String? = null
) {
    // Not keyed on the order, so it keeps its value if another order is shown in this same place.
    var showWords by remember { mutableStateOf(false) }
    val (statusText, statusColour) = CafeOrder.status(d.status)

    // The order id, its status and the receipt button.
    Row(
        Modifier.fillMaxWidth().heightIn(min = sdp(40f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        T("Order ${d.id}", Look.inter(13.5f, W.Medium), Look.ink3)
        Box(
            Modifier.size(sdp(7f)).background(statusColour, CircleShape))
        T(statusText, Look.inter(13.5f, W.Medium), statusColour)
        Spacer(Modifier.weight(1f))
        d.receipt?.let { url ->
            BPrimary("Open the receipt", "doc.text") {
                // A malformed receipt URL or a desktop without browse support throws here;
                // runCatching swallows it, so the button does nothing rather than failing the
                // page.
                runCatching { Desktop.getDesktop().browse(URI(url)) }
            }
        }
    }

    PageSentence(sentence(d), 34f, 860f,
        Modifier.padding(top = sdp(24f)))

    Row(
        Modifier.fillMaxWidth().padding(top = sdp(34f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(56f))
    ) {
        // What was ordered, and what it came to.
        Column(Modifier.weight(1f)) {
            BSectionTitle("What was ordered", Modifier.padding(bottom = sdp(10f)))
            d.lines.forEachIndexed { i, l ->
                if (i > 0) BHairline()
                Row(
                    Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12f))
                ) {
                    // Tabular figures keep quantities and prices aligned from row to row.
                    T(
                        "${l.qty}×",
                        Look.inter(15f, W.Semibold).copy(fontFeatureSettings = "tnum"),
                        Look.ink3, Modifier.width(sdp(30f))
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
                        T(l.name, Look.inter(15.5f, W.Semibold), Look.ink)
                        if (l.options.isNotEmpty()) {
                            T(l.options.joinToString(" · "), Look.inter(13f), Look.ink3)
                        }
                    }
                    T(CafeHome.money(l.total),
                        Look.inter(15f, W.Semibold).copy(fontFeatureSettings = "tnum"), Look.ink)
                }
            }
            BHairline()
            MoneyLine("Total", d.totals.total, bold = true)
            MoneyLine("GST included", d.totals.gst)
            // Delivery is listed only for a positive courier amount; zero hides the row.
            if (d.totals.courier > 0) MoneyLine("Delivery", d.totals.courier)

            // The order's history, one step per row.
            BSectionTitle("What happened", Modifier.padding(top = sdp(34f), bottom = sdp(10f)))
            d.history.forEachIndexed { i, h ->
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(sdp(14f))
                ) {
                    Column(
                        Modifier.width(sdp(12f)).fillMaxHeight(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(Modifier.padding(top = sdp(5f)).size(sdp(9f))
                            .background(stepDot(h.kind), CircleShape))
                        // The connecting line is drawn under every dot but the last, so the
                        // timeline stops at the final step.
                        if (i < d.history.size - 1) {
                            Box(Modifier.width(1.5.dp).weight(1f).background(Look.rule))
                        }
                    }
                    Column(
                        Modifier.weight(1f).padding(bottom = sdp(16f)),
                        verticalArrangement = Arrangement.spacedBy(sdp(3f))
                    ) {
                        T(h.what, Look.inter(14.5f, W.Medium), Look.ink)
                        T(
                            "${CafeOrder.time(h.at)} · ${h.who}",
                            Look.inter(12.5f), Look.ink3
                        )
                    }
                }
            }
        }

        // The caller, the call and the payment.
        Column(Modifier.width(sdp(360f))) {
            BSectionTitle("Who ordered", Modifier.padding(bottom = sdp(12f)))
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.CenterVertically) {
                // A nameless caller gets a "?" monogram.
                BMonogram(d.caller.name ?: "?", 40f)
                Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
                    T(d.caller.name ?: "A caller",
                        Look.inter(16f, W.Semibold), Look.ink)
                    d.caller.spoken?.let {
                        // Lets the caller's number be selected and copied.
                        SelectionContainer {
                            T(it, Look.inter(13.5f).copy(fontFeatureSettings = "tnum"), Look.ink2)
                        }
                    }
                }
            }
            // Zero other orders reads as a first order; any other count is worded through
            // CafeHome.tally.
            T(
                if (d.caller.otherOrders == 0) "First order with the café."
                else "Has paid for ${CafeHome.tally(d.caller.otherOrders, "other order", "other orders")}.",
                Look.inter(13f), Look.ink3, Modifier.padding(top = sdp(10f))
            )

            BSectionTitle("The call", Modifier.padding(top = sdp(30f), bottom = sdp(10f)))
            if (call != null) {
                // call.at holds epoch milliseconds; it becomes an Instant whose ISO-8601 text is
                // what CafeOrder.time is given, the same kind of string as h.at and p.at.
                val took = Instant.ofEpochMilli(call.at.toLong())
                T(
                    CafeOrder.time(took.toString()) +
                        (call.seconds?.let { " · ${it.toInt() / 60} min ${it.toInt() % 60} s" } ?: ""),
                    Look.inter(13.5f), Look.ink2
                )
                (call.summary ?: call.title)?.let {
                    T(it, Look.inter(13f), Look.ink3, Modifier.padding(top = sdp(4f)))
                }
                // The show/hide toggle appears only when there is at least one transcript line.
                if (!call.transcript.isNullOrEmpty()) {
                    Box(Modifier.padding(top = sdp(10f))) {
                        BQuiet(if (showWords) "Hide what was said" else "Show what was said",
                            "text.bubble") { showWords = !showWords }
                    }
                    if (showWords) {
                        Column(
                            Modifier.padding(top = sdp(12f)),
                            verticalArrangement = Arrangement.spacedBy(sdp(8f))
                        ) {
                            call.transcript.forEach { line ->
                                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    T(
                                        if (line.who == "agent") assistant ?: "Assistant"
                                        else d.caller.name ?: "Caller",
                                        Look.inter(11.5f, W.Semibold), Look.ink3
                                    )
                                    T(line.said, Look.inter(13f), Look.ink)
                                }
                            }
                        }
                    }
                }
            } else {
                // looked tells a finished search that found nothing apart from one still running.
                T(
                    if (looked) "No call found for this order." else "Looking for the call…",
                    Look.inter(13f), Look.ink3
                )
            }

            // The whole payment section is shown only for a paid order.
            d.paid?.let { p ->
                BSectionTitle("Payment", Modifier.padding(top = sdp(30f), bottom = sdp(10f)))
                Fact("Paid", CafeOrder.time(p.at))
                p.via?.let { Fact("By", it) }
                d.readyMinutes?.let {
                    // The "by" time is added only when readyBy is set, giving "about 15 min, by
                    // …"; without it just "about 15 min".
                    Fact("Ready time given", "about $it min" +
                        (d.readyBy?.let { t -> ", by ${CafeOrder.time(t)}" } ?: ""))
                }
                p.confirmed?.let {
                    T(it, Look.inter(12.5f), Look.ink3, Modifier.padding(top = sdp(6f)))
                }
            }
        }
    }
}
