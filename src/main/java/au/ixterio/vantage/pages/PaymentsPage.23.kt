package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow
import kotlin.text.takeLast

@Composable
private fun ReceiptPage(st: PS, x: StripePage.Pay, p: StripePage.Page) {
    // The account's name wins over st.b.name, so the receipt shows the business tied to this page
    // when there is one.
    val biz = p.account?.name ?: st.b.name
    // Fallback order is receipt number, then ref, then the last 8 characters of the id,
    // uppercased. For example, "ch_3Nabc12345xyz" gives "12345XYZ". An id shorter than 8
    // characters is used whole.
    val number = x.receiptNumber ?: x.ref ?: x.id.takeLast(8).uppercase()

    Detail(
        st, p,
        eyebrow = "${x.who ?: x.email ?: "A customer"} · ${if (daysAgo(x.at) == 0) "Today ${PW.time(x.at)}" else PW.full(x.at)}",
        title = "Receipt $number",
        status = null,
        sub = x.who ?: "",
        actions = {
            MBtn("Download PDF", "arrow.down.to.line") {
                // No message is flashed when savePdf returns null.
                Receipts.savePdf(x, biz, "Receipt $number.pdf")?.let { st.flash("Saved $it.") }
            }
            MBtn("Print", "printer") { Receipts.print(x, biz) }
            x.email?.let { to ->
                MBtn(if (st.busy) "Sending…" else "Send again", "paperplane", primary = true, busy = st.busy) {
                    // This button exists only when the payment has an email. It sends the charge
                    // id with that address.
                    st.run("receipt", mapOf("charge" to x.id, "email" to to)) {
                        "Receipt sent again to $to."
                    }
                }
            }
        },
        header = {
            // The receipt sits centred on a rounded field, with a soft shadow under it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(MS.field, RoundedCornerShape(sdp(14f)))
                    .padding(vertical = sdp(28f)),
                contentAlignment = Alignment.Center
            ) {
                // A fixed scaled width keeps the card at receipt proportions however wide the
                // field is.
                Box(
                    Modifier
                        .width(sdp(460f))
                        .softShadow(0.12f, 18f, 8f, sdp(6f))
                ) { ReceiptCard(x, biz) }
            }
        },
        side = {
            CustCard(
                x.who ?: x.email,
                x.email ?: "No email on this payment"
            )
            x.email?.let { to ->
                MSideCard(
                    "Sent to ${PW.first(x.who ?: to)}",
                    "When ${PW.first(x.who ?: to)} paid",
                    "to $to",
                    false
                )
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MS.field, RoundedCornerShape(sdp(14f)))
                    .padding(horizontal = sdp(18f), vertical = sdp(14f)),
                verticalArrangement = Arrangement.spacedBy(sdp(4f))
            ) {
                T("This is their copy", Look.inter(12f), Look.ink3)
                T(
                    "The same receipt ${PW.first(x.who ?: x.email)} got, kept here with the payment. No need to open Stripe.",
                    Look.inter(12.5f),
                    Look.ink3
                )
            }
        }
    )
}
