package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

/**
 * The recent-transfers list: one row per transfer with the payee's face (badged with the bank's
 * logo when known), when and how it was sent, the amount and its status. Clicking a row opens it.
 */
@Composable
private fun TransfersPane(transfers: List<MoneySend.Transfer>?, open: (MoneySend.Transfer) -> Unit) {
    Column(
        Modifier
            .widthIn(max = sdp(760f))
            .fillMaxWidth()
            .padding(top = sdp(10f)),
    ) {
        T("Recent transfers", Look.inter(30f, W.Black, -0.9f), Look.ink)
        T(
            "The last 30 days, read from each bank. Click one for where it's up to.",
            Look.inter(15f),
            Look.ink3,
            Modifier.padding(top = sdp(4f), bottom = sdp(18f)),
        )
        // A null list shows the same empty-state message as an empty one.
        val list = transfers ?: emptyList()
        if (list.isEmpty()) {
            T(
                "No transfers in the last 30 days.",
                Look.inter(14f),
                Look.ink3,
                Modifier.padding(top = sdp(8f)),
            )
        }
        // The click lambda is remembered per row, keyed on both the handler and the transfer, so a
        // row keeps the same callback across recompositions until either one changes.
        list.forEach { tr ->
            Row(
                Modifier
                    .padding(bottom = sdp(4f))
                    .fillMaxWidth()
                    .background(Look.paper, RoundedCornerShape(sdp(16f)))
                    .press(onClick = remember(open, tr) { { open(tr) } })
                    .padding(horizontal = sdp(14f), vertical = sdp(10f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(13f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    // A null name passes an empty string to PayeeFace, while the title line below
                    // shows "Payee".
                    PayeeFace(tr.name ?: "", 46f)
                    // Bank badge in the corner of the payee's face
                    tr.kind?.let { k ->
                        Box(
                            Modifier
                                .align(Alignment.BottomEnd)
                                .offset(sdp(4f), sdp(4f)),
                        ) {
                            ConnectorLogo(k, sdp(20f))
                        }
                    }
                }
                // This column takes all leftover width, so the amount column keeps its natural
                // width and the long name and subtitle are cut off with an ellipsis instead.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    T(
                        tr.name ?: "Payee",
                        Look.inter(15.5f, W.Bold),
                        Look.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The subtitle joins the time and the short bank label with a middle dot.
                    // Empty parts are dropped first, so a transfer with no kind shows only the
                    // time and no stray separator. The bank label falls back to the kind itself
                    // when there is no toolName.
                    T(
                        listOf(
                            MoneySend.stamp(tr.at),
                            tr.kind?.let { MoneySend.short_(it, tr.toolName ?: it) } ?: "",
                        ).filter { it.isNotEmpty() }.joinToString(" \u00b7 "),
                        Look.inter(12.5f),
                        Look.ink3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(sdp(4f)),
                ) {
                    // A missing amount shows as zero, and a missing currency shows as AUD.
                    T(
                        MoneyAccounts.money(tr.amount ?: 0.0, tr.currency ?: "AUD"),
                        Look.inter(15.5f, W.Black, tabular = true),
                        Look.ink,
                        maxLines = 1,
                    )
                    StatusPill(tr)
                }
            }
        }
    }
}
