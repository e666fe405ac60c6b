package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable

// Dispatcher: picks the page for the current screen; a drill screen looks its row up by id.
@Composable
private fun PageFor(st: PS, p: StripePage.Page, sc: Screen) {
  // If a drill id matches no row, nothing is drawn.
  when (sc) {
    Screen.NewInvoice -> NewInvoice(st, p)
    Screen.NewCode    -> NewCode(st, p)
    Screen.NewLink    -> NewLink(st, p)
    Screen.PayNow     -> PayNow(st, p)
    is Screen.Receipt -> p.payments.firstOrNull { it.id == sc.id }?.let { ReceiptPage(st, it, p) }
    is Screen.Detail -> when (st.tab) {
      "invoices" -> p.invoices.firstOrNull { it.id == sc.id }?.let { InvoiceDetail(st, it, p) }
      "links"    -> p.links.firstOrNull { it.id == sc.id }?.let { LinkDetail(st, it) }
      "payouts"  -> p.payouts.firstOrNull { it.id == sc.id }?.let { PayoutDetail(st, it, p) }
      "subs"     -> p.subscriptions.firstOrNull { it.id == sc.id }?.let { SubDetail(st, it) }
      else       -> p.payments.firstOrNull { it.id == sc.id }?.let { PayDetail(st, it, p) }
    }
  }
}

/** The screen footer word: a drill screen names where it returns to. */
private fun backWord(st: PS, p: StripePage.Page): String {
  val sc = st.screen
  // A receipt names the payment itself, amount and payer, rather than a section, so it is handled
  // before the section map.
  if (sc is Screen.Receipt) {
    val x = p.payments.firstOrNull { it.id == sc.id }
    // With no matching payment the label still renders, with amount 0.0; the payer falls back from
    // who to email.
    val s = "${PW.money(x?.amount ?: 0.0)} from ${PW.first(x?.who ?: x?.email)}"
    return s
  }
  // Any other screen or an unlisted tab reads "Payments".
  return when (sc) {
    Screen.NewInvoice, Screen.NewLink -> "Payments"
    Screen.PayNow     -> "Payouts"
    Screen.NewCode    -> "Discounts"
    else -> mapOf("invoices" to "Invoices", "links" to "Pay links", "subs" to "Subscriptions",
        "payouts" to "Payouts", "discounts" to "Discounts", "disputes" to "Disputes")[st.tab] ?: "Payments"
  }
}
