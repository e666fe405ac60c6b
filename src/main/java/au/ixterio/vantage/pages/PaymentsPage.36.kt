package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.LocalDate

// The New invoice screen: it works out the lines, totals, recipient and missing-field message,
// then lays out the page.
// Declared elsewhere in this file:
// private fun Pvl(t: String, icon: String? = …, first: Boolean = …)
// private fun Steps(items: List<String>)
// private fun EmailCard(subject: String, from: String, line: String, content: @Composable ColumnScope.() -> Unit)
// private fun CreatePage(st: PS, p: StripePage.Page, crumb: String, title: String, lead: String, note: String, blocked: Boolean,
//     actions: @Composable RowScope.() -> Unit, form: @Composable ColumnScope.() -> Unit, preview: @Composable ColumnScope.() -> Unit)
// private fun newInvoiceMainContent(p: StripePage.Page, typing: Boolean, quote: StripePage.QuoteRow?, before: Int, st: PS, due: String,
//     sums: List<Pair<String, Double>>, pays: String, total: Int, column: ColumnScope)
// private fun newInvoiceEmailContent(total: Int, due: String, p: StripePage.Page, lines: List<Pair<String, Int>>, st: PS, gst: Int,
//     column: ColumnScope)

@Composable
private fun NewInvoice(st: PS, p: StripePage.Page) {
    val cw = st.clientWord
    val quote = p.quotes.firstOrNull { it.id == st.invQuote }
    val typedLines = st.invLines.map { it.what.trim() to PW.typedCents(it.amount) }
    // A picked quote supplies its own lines; otherwise the typed lines are used.
    val lines = quote?.lines?.map { (it.what ?: "") to it.cents } ?: typedLines
    val before = lines.sumOf { it.second }
    // Rounds half up to whole cents, so a 12345-cent subtotal gets 1235 cents of GST and a total
    // of 13580. With GST off it is 0 and the total equals the subtotal.
    val gst = if (st.invGst) Math.round(before * 0.1).toInt() else 0
    val total = before + gst
    val toName = quote?.who ?: st.invName.trim()
    // Trimmed in both cases, so a quote's email is checked and sent without surrounding spaces.
    val toEmail = (quote?.email ?: st.invEmail).trim()
    val emailOK = PW.emailRx.matches(toEmail)
    // An empty list fails, as does any zero or negative amount. A quote line with no description
    // becomes an empty string, so it fails too.
    val linesOK = lines.isNotEmpty() && lines.all { it.first.isNotEmpty() && it.second > 0 }
    // An empty or non-numeric due field falls back to 14 days.
    val days = st.invDue.toIntOrNull() ?: 14
    val due = PW.fmt(LocalDate.now().plusDays(days.toLong()), "EEE d MMM")
    val biz = p.account?.name ?: st.b.name
    val missing = when {
        // The checks run in this order and only the first failure is shown. When quotes exist, the
        // "typed" value marks the choice to type lines instead of picking one.
        p.quotes.isNotEmpty() && quote == null && st.invQuote != "typed" -> "Pick the quote to carry on."
        !emailOK -> "Type the ${cw.lowercase()}'s email to carry on."
        else -> if (!linesOK) "Each line needs what it's for and an amount." else null
    }
    val pays = if (toName.isEmpty()) "They pay" else "$toName pays"
    // Without a quote the preview shows one subtotal; with a quote it lists each line in dollars.
    val quoted = if (quote == null) {
        listOf("Before GST" to before / 100.0)
    } else {
        lines.map { it.first to it.second.toDouble() / 100.0 }
    }
    val sums = quoted + (if (st.invGst) listOf("GST, 10%" to gst / 100.0) else emptyList())
    // Typed lines are edited only when no quote is picked and either none exist or typing was
    // chosen.
    val typing = quote == null && (p.quotes.isEmpty() || st.invQuote == "typed")

    CreatePage(
        st,
        p,
        "Money · Payments · Invoices",
        "New invoice",
        if (p.quotes.isEmpty()) "Stripe emails it with a Pay button and sends the reminders."
        else "Turn a quote into an invoice. Stripe emails it with a Pay button and sends the reminders.",
        missing ?: ("Emails a " + PW.cents(total) + " " + (if (st.invGst) "tax invoice" else "invoice") +
            " to " + toEmail + ", due " + due + "."),
        missing != null,
        {
            MBtn(
                if (st.busy) "Sending…" else "Send invoice",
                "paperplane",
                true,
                disabled = st.busy || missing != null,
                onClick = remember(toEmail, toName, lines, p, st, days, quote) {
                    {
                        val ask = mutableMapOf(
                            "customer" to mapOf("email" to toEmail, "name" to toName),
                            "lines" to lines.map { mapOf("what" to it.first, "cents" to it.second) },
                            "currency" to p.currency.lowercase(),
                            "gst" to st.invGst,
                            "dueDays" to days,
                        )
                        // The quote id is sent only when a quote was picked.
                        quote?.let { ask["quote"] = it.id }
                        st.run("invoice", ask, false) { d ->
                            st.tab = "invoices"
                            "Stripe emailed " + (d.invoice?.number ?: "the invoice") + " to " + toEmail + "."
                        }
                    }
                },
            )
        },
        { newInvoiceMainContent(p, typing, quote, before, st, due, sums, pays, total, this) },
    ) {
        val whom = if (toName.isEmpty()) "the " + cw.lowercase() else PW.first(toName)
        Pvl("What $whom gets from Stripe", "envelope", true)
        EmailCard(
            (if (st.invGst) "Tax invoice" else "Invoice") + " from " + biz +
                (if (total > 0) ": " + PW.cents(total) else ""),
            biz,
            "invoice sent by Stripe",
        ) { newInvoiceEmailContent(total, due, p, lines, st, gst, this) }
        Pvl("After that")
        Steps(
            listOf(
                "It waits in *Invoices* as Due, then Late if the date passes.",
                "Stripe sends the reminders. You can add one of your own.",
                "When it's paid it shows in *Payments* straight away.",
            ),
        )
    }
}
