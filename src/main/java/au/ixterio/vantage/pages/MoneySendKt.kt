package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

/** The details for one transfer: the payee, the amount large, the status pill,
 *  and a read of why when a reason is given. */
@Composable
private fun TransferPane(tr: MoneySend.Transfer, live: Boolean) {
    // Label for the payee's bank: with a kind, MoneySend.short gets the kind and falls back to
    // toolName, then the kind itself; without a kind, toolName is used, else "the bank".
    val bank = tr.kind?.let { MoneySend.short(it, tr.toolName ?: it) } ?: tr.toolName ?: "the bank"
    Column(Modifier.widthIn(max = sdp(600f)).fillMaxWidth().padding(top = sdp(10f))) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(13f))) {
            Box {
                PayeeFace(tr.name ?: "", 58f)
                tr.kind?.let {
                    // The connector badge only appears when a kind is set; the 4-unit offset
                    // pushes it past the face's bottom-right corner.
                    Box(Modifier.align(Alignment.BottomEnd).offset(sdp(4f), sdp(4f))) { ConnectorLogo(it, sdp(24f)) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                T("To ${tr.name ?: "them"}", Look.inter(16f), Look.ink2, maxLines = 1)
                // A missing amount shows as zero and a missing currency as AUD, so this line
                // always renders.
                T(MoneyAccounts.money(tr.amount ?: 0.0, tr.currency ?: "AUD"),
                    Look.inter(40f, W.Black, -1.2f, true), Look.ink, maxLines = 1)
            }
        }
        Row(Modifier.padding(top = sdp(16f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
            StatusPill(tr, big = true)
            // The live note is hidden once the transfer is final, even while live is true.
            if (!tr.final && live) T("Live from $bank", Look.inter(12.5f), Look.ink3)
        }
        Column(Modifier.padding(top = sdp(20f)).fillMaxWidth()
            .softShadow(0.10f, 36f, 10f, sdp(18f))
            .background(Look.sheet, RoundedCornerShape(sdp(18f)))
            .padding(horizontal = sdp(22f), vertical = sdp(6f))) {
            Kv("Status") { KvText(tr.words, MoneySend.tint(tr.status)) }
            // Blank reasons are treated like null, so no empty "Why" row appears.
            tr.reason?.takeIf { it.isNotBlank() }?.let {
                Row(Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                    verticalAlignment = Alignment.Top) {
                    T("Why", Look.inter(14f), Look.ink2)
                    // The weight lets the reason fill the rest of the row and wrap, right-aligned
                    // beside the label.
                    T(it, lined(14.5f, W.Bold), Look.ink,
                        Modifier.weight(1f), textAlign = TextAlign.End)
                }
            }
            tr.reference?.takeIf { it.isNotBlank() }?.let { Kv("Reference") { KvText(it) } }
            Kv("From") { KvText(tr.toolName ?: bank) }
            tr.at?.let { Kv("When") { KvText(MoneySend.stamp(it)) } }
        }
    }
}
