package au.ixterio.vantage.pages

// Builds the list of tabs shown for a page, with a count and a flag for each tab.
private fun tabs(st: PS, p: StripePage.Page): List<MTab> {
    val n = needs(p)
    // Always first; counts needs when any, else all payments.
    val t = mutableListOf(
        MTab("payments", "Payments", if (n.isEmpty()) p.payments.size else n.size, n.isNotEmpty())
    )
    if (st.hasStripe && "invoices" !in p.waiting) {
        val late = p.invoices.count { it.status == "late" }
        t += MTab("invoices", "Invoices", late.takeIf { it > 0 } ?: p.invoices.size, late > 0)
    }
    // Kept while selected, even when empty, so the open view stays.
    if (p.links.isNotEmpty() || st.tab == "links") t += MTab("links", "Pay links", p.links.size)
    if (p.subscriptions.isNotEmpty()) {
        val late = p.subscriptions.count { it.status == "late" }
        // With none late, count those not ended: 5 total, 2 ended gives 3.
        t += MTab("subs", "Subscriptions", late.takeIf { it > 0 } ?: p.subscriptions.count { it.status != "ended" }, late > 0)
    }
    if ("payouts" !in p.waiting && (p.payouts.isNotEmpty() || st.tab == "payouts"))
        t += MTab("payouts", "Payouts", p.payouts.size)
    if (st.hasStripe && "discounts" !in p.waiting) t += MTab("discounts", "Discounts", p.discounts.size)
    // disputes
    if (p.disputes.isNotEmpty()) {
        val open = p.disputes.count { it.answer == true }
        t += MTab("disputes", "Disputes", open.takeIf { it > 0 } ?: p.disputes.size, open > 0)
    }
    return t
}
