package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import java.time.ZonedDateTime

@Composable
private fun PayDetail(st: PS, x: StripePage.Pay, p: StripePage.Page) {
    val w = payWord(x, p)
    val off = x.status == "failed" || x.status == "refunded"
    // Null when no dispute on the page matches this payment.
    val d = p.disputes.firstOrNull { it.id == x.dispute }
    // The button is hidden while this payment's refund panel is open, so a second refund can't be
    // started over it.
    val canRefund = (x.status == "paid" || x.status == "part") &&
        st.panel != Panel.Refund(x.id) && st.can(x.src, "refund")
    val stripe = x.src == "stripe"
    val srcName = StripePage.nameOf(x.src)
    // An answered dispute keeps the money held until the bank decides.
    val held = x.status == "disputed" && d?.answer == true
    // The estimate only counts where there is no reported net.
    val fee = x.fee ?: MS.fee(x.amount)   // the reported fee, else the estimate
    // The order matters: a failed payment shows $0.00 even if it is disputed, and a held one shows
    // "Held" before any sum is worked out.
    val keep = when {
        x.status == "failed" -> "$0.00"
        held -> "Held"
        // Outside Stripe with no reported net, no fee is taken off, to match the "before fee"
        // line: amount 100.00 with 20.00 refunded shows $80.00.
        !stripe && x.net == null -> PW.money(x.amount - (x.refunded ?: 0.0))
        else -> PW.money((x.net ?: (x.amount - fee)) - (x.refunded ?: 0.0))
    }
    val keepLine = when {
        x.status == "failed" -> "not paid"
        held -> "until the bank decides"
        !stripe -> if (x.fee == null) "before $srcName's fee" else "after $srcName's ${PW.money(fee)} fee"
        (x.refunded ?: 0.0) > 0.0 -> "after ${PW.money(x.refunded ?: 0.0)} back and Stripe's ${PW.money(fee)} fee"
        else -> "after Stripe's ${PW.money(fee)} fee"
    }
    val free = PW.date(x.available)
    val lands = if (off) "No" else if (held) "Held" else if (free == null) "Pending" else PW.day(x.available)
    val landsLine = when {
        x.status == "failed" -> "nothing was taken"
        x.status == "refunded" -> "all refunded"
        held -> "$srcName holds it"
        !stripe && x.status == "pending" -> "still going through"
        !stripe -> "in your $srcName Business account"
        // An availability time at or before now means the funds are free. A null time was already
        // shown as "Pending" above.
        free != null && !free.isAfter(ZonedDateTime.now()) -> "goes with the next payout"
        else -> "still clearing"
    }
    Detail(st, p,
        listOfNotNull(x.ref, via(x),
            if (daysAgo(x.at) == 0) "Today ${PW.time(x.at)}" else PW.full(x.at)).joinToString(" · "),
        PW.money(x.amount), w,
        listOfNotNull(x.who ?: x.email, x.what).joinToString(" · "), off,
        actions = {
            if (canRefund) MBtn("Refund", "arrow.uturn.backward") { st.open(Panel.Refund(x.id), x) }
            if (x.status != "failed" && stripe) MBtn("Receipt", "doc.plaintext") { st.go(Screen.Receipt(x.id)) }
            if (stripe) MBtn("Open in Stripe", "arrow.up.right.square") {
                // The payment intent id is used when present, else the payment's own id.
                st.browse("https://dashboard.stripe.com/payments/${x.intent ?: x.id}")
            } else MBtn("Open in ${outsideName(x.src)}", "arrow.up.right.square") { st.browse(outsideUrl(x.src)) }
        },
        body = {
            if (x.status == "failed" && daysAgo(x.at) <= 7) Failed(st, x)
            if (d != null) DisputeBox(st, x, d)
            if (st.panel == Panel.Refund(x.id)) RefundPanel(st, x)
            st.said[x.id]?.let { MState(it) }
            MSection("Payment info", top = if (x.status != "failed" && d == null
                && st.panel == null && st.said[x.id] == null) 6f else 36f) {
                MKvs(listOf(
                    MKv(st.clientWord, x.who ?: "Not named", x.email),
                    MKv("For", x.what ?: "A payment", x.ref),
                    MKv("Source", via(x), "through $srcName"),
                    MKv(if (x.status == "failed") "Tried" else "Paid with",
                        x.wallet?.let { "$it (${x.card ?: "card"})" } ?: x.card ?: "A card"),
                    MKv("$srcName's fee",
                        if (x.status == "failed") "$0.00" else x.fee?.let { PW.money(it) } ?: "–",
                        when {
                            x.status == "failed" -> "Nothing is taken for a failed payment"
                            x.fee == null -> if (stripe) "Waiting for Stripe's approval" else "$srcName doesn't say it here"
                            else -> "As $srcName reported it"
                        })
                ))
            }
            History(payHistory(x, d))
        },
        side = {
            CustCard(x.who ?: x.email, x.email ?: "No email on this payment")
            MSideCard("You keep", keep, keepLine)
            MSideCard("Lands in your bank", lands, landsLine)
        })
}
