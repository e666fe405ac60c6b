package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable

// The invoice detail screen: the invoice header, its reminder and copy-link buttons,
// the key-value section, its history and the side cards.
@Composable
private fun InvoiceDetail(st: PS, v: StripePage.Invoice, p: StripePage.Page) {
    val w = invWord(v)
    // Only these two statuses offer the reminder button.
    val open = v.status == "due" || v.status == "late"
    // Cents to currency units, for example 12345 cents gives 123.45. The fee is worked out from
    // the whole total, even when part is already paid.
    val total = v.totalCents / 100.0
    val fee = MS.fee(total)

    // Emails a reminder, then notes it here until the invoice is paid.
    val remind: () -> Unit = {
        st.run("remind", mapOf("invoice" to v.id)) {
            // Setting this entry hides the late banner below, shows this note in its place and
            // widens the Invoice section's top spacing, so it stays until said is cleared for this
            // invoice.
            st.said[v.id] = "Reminder emailed just now. It's ticked off here when ${PW.first(v.who ?: v.email)} pays."
            "Reminder emailed to ${PW.first(v.who ?: v.email)}."
        }
    }
    Detail(
        st, p,
        listOfNotNull(v.number, v.quote?.let { "from quote $it" }, v.sentAt?.let { "sent ${PW.day(it)}" }).joinToString(" · "),
        PW.cents(v.totalCents, v.currency), w,
        listOfNotNull(v.who ?: v.email, v.what).joinToString(" · "),
        v.status == "void",
        buttons = {
            if (open) MBtn("Send a reminder", "paperplane", onTapped = { remind() })
            v.url?.let {
                MBtn("Copy pay link", "doc.on.doc", onTapped = { st.copy(it); st.flash("Pay link copied.") })
            }
            MBtn("Open in Stripe", "arrow.up.right.square", onTapped = { st.browse("https://dashboard.stripe.com/invoices/${v.id}") })
        },
        body = {
            if (v.status == "late" && st.said[v.id] == null) {
                // Shown only for late invoices with no reminder noted yet, so a second reminder
                // isn't offered right after one is sent.
                MNeed("doc.text", "Late since ${PW.day(v.dueAt)}",
                    "${PW.first(v.who ?: v.email)} hasn't paid ${v.number ?: "this invoice"}",
                    "Stripe emails the reminders by itself. You can send one more now, in your own name.") {
                    MButtons {
                        MBtn(if (st.busy) "Sending…" else "Send a reminder", "paperplane", true,
                            state = st.busy, onTapped = { remind() })
                    }
                }
            }
            val ack = st.said[v.id]
            if (ack != null) MState(ack)
            MSection("Invoice", spacing = if (v.status == "late" || st.said[v.id] != null) 36f else 6f) {
                // Before GST is total minus GST, for example 11000 less 1000 gives 10000 cents.
                // The owing note appears only on a part-paid invoice.
                MKvs(listOf(
                    MKv(
                        "For", v.what ?: v.lines.firstOrNull()?.what ?: "An invoice",
                        v.quote?.let { "from quote $it" } ?: if (v.lines.size > 1) "${v.lines.size} lines" else null,
                    ),
                    MKv("Before GST", PW.cents(v.totalCents - v.gstCents, v.currency)),
                    MKv(
                        "GST",
                        if (v.gstCents > 0) PW.cents(v.gstCents, v.currency) else "None",
                        if (v.gstCents > 0) "10%, shown as its own line on the invoice" else "The GST switch was off",
                    ),
                    MKv(
                        "Total",
                        PW.cents(v.totalCents, v.currency),
                        if (v.owingCents > 0 && v.owingCents < v.totalCents) "${PW.cents(v.owingCents, v.currency)} still owing" else null,
                    ),
                ))
            }
            History(invHistory(v))
        },
        side = {
            CustCard(v.who ?: v.email, v.email ?: "")
            MSideCard(if (v.status == "paid") "Paid" else "Due",
                if (v.status == "paid") PW.day(v.paidAt) else PW.day(v.dueAt).ifEmpty { "\u2013" },
                if (v.status == "late") "Stripe keeps reminding them"
                else if (v.status == "paid") "from the invoice's Pay button"
                else "Stripe sends the reminders")
            MSideCard(
                "You keep", PW.money(total - fee),
                "after Stripe's ${PW.money(fee)} fee, when it's paid"
            )
        },
    )
}
