/*
 * Draws the payments area. PaymentsPage checks access through Guard with payGate, then shows a
 * loading message, an error with retry, or the payments content, according to the flags in PS.
 * PaymentsBlocks draws a loaded page's tabs in order. MoneyBox turns the balance, fee, payout and
 * exposure figures into rated stat tiles. payWord maps a payment status to its wording and colour
 * kind. HostedChoice writes its value into the shared PS, so only the choice matching st.hosted is
 * drawn as selected.
 */
package au.ixterio.vantage.pages

// Another version of the body of PaymentsPage(b), drawn from blocks of another program; the built page shows PaymentsSheet.
@Composable
private fun PaymentsBlocks(st: PS, got: StripePage.Got?) {
    MSheet {
        // Anything other than an Ok result, null included, leaves ok null and shows the loading
        // text.
        val ok = got as? StripePage.Got.Ok
        MStack(top = 12, bot = 20, sp = 10) {
            if (ok == null) {
                Text(s("pay_loading", "Loading payments…"), fontSize = 13.sp, color = MUTED)
            } else {
                // Tabs draw in list order, each handed the same PS, so a block's choices go to the
                // shared screen state.
                ok.page.tabs.forEach { t -> BoxStripe.block(t, st) }
                // The segmented tab group is added after the blocks, and only when there is at
                // least one segmented tab.
                if (ok.page.segTabs.isNotEmpty()) SegTabsGroup(ok.page.segTabs, st)
            }
        }
    }
}

/**
 * Widths must stay in step with the Triples in PayHead, in the same order: eight columns, with the
 * "For" column's width left null.
 */
private val PAY_COLS = listOf(152f, 116f, null, 211f, 165f, 112f, 130f, 22f)

/**
 * Offers the three time grains in Day, Week, Month order.
 */
private val GRAINS = listOf(
    Tabs(key = Grain.DAY, label = "Day"),
    Tabs(key = Grain.WEEK, label = "Week"),
    Tabs(key = Grain.MONTH, label = "Month"),
)

/**
 * Any status without its own branch, "due" included, falls to else and reads "<client> unpaid".
 */
private fun payWord(x: Pay, p: Page): Pair<String, MKind> = when (x.status) {
    "paid" -> if (x.status == "paid" && x.dispatched != null) "Sent" to MKind.TEAL else "Paid" to MKind.GREEN
    "part" -> "Part paid" to MKind.TEAL
    "failed" -> "Declined · " + p.client to MKind.RED
    "refunded" -> "Refunded" to MKind.NEUTRAL
    "expired" -> "Expired" to MKind.AMBER
    "opening" -> "No deposit" to MKind.PURPLE
    else -> p.client + " unpaid" to MKind.AMBER
}

// Evidence kinds a file can be tagged with: key to label.
private val EVIDENCE_KINDS: List<Pair<String, String>> = listOf(
    "receipt" to "Receipt",
    "shipping_documentation" to "Shipping",
    "uncategorized_file" to "Messages",
    "duplicate_charge_documentation" to "Duplicate",
    "refund_policy" to "Refund policy",
    "cancellation_policy" to "Cancellation",
    "service_documentation" to "Service",
)

// The evidence kinds a refund can be supported with, as (key, label) pairs.
private val REFUND_EVIDENCE_KINDS = listOf(
    "bank_record" to "Bank record",
    "order_email" to "Order email",
    "receipt" to "Receipt (other)",
    "proof_of_delivery" to "Proof of delivery",
    "customer_communication" to "Customer messages",
)

private val R_GREY: Color = Tw.Slate400



/**
 * Fixed ink for dark variants, independent of the Look theme.
 */
private val E_INK = Color(0xFF0F172A)

// ======================================================= RIGHT: money box =====

@Composable
/** -> Stripe balance + a figure for each moving part */
private fun MoneyBox(p: StripePage.Page) = Column {
    MEyebrow("The money\u2019s in three places, always")
    Spacer(Modifier.height(6.dp))

    // Adds the amt of every available balance entry into one figure; an empty list gives 0.
    val avail = p.balAvail.sumOf { it.amt }
    // Pending balances are summed the same way, and 0 rates the clearing tile Good.
    val pend = p.balPend.sumOf { it.amt }
    // Divides by 100.0 to give a fractional amount, e.g. 12345 becomes 123.45.
    val bypBy = p.platMonth / 100.0

    // The first matching branch wins: above 5,000,000 rates Bad, any other positive amount Warn,
    // and zero or less Good.
    MStatTile("Available to pay out", PW.money(avail),
        when { avail > 5_000_000 -> MKind.Bad; avail > 0 -> MKind.Warn; else -> MKind.Good })
    MStatTile("Still clearing", PW.money(pend),
        if (pend > 0) MKind.Warn else MKind.Good)
    // The fees tile is always Neutral, whatever the amount.
    MStatTile("Platform fees this month", PW.fractionMoneyWhole(bypBy), MKind.Neutral)

    // The payout tile is only drawn when there is a last payout; "landed" rates Good, "failed"
    // Bad, and any other status Warn.
    p.lastPayout?.let { lp ->
        MStatTile(
            "Last payout",
            "${PW.money(lp.amount)} · ${PW.dayIn(lp.at)}",
            when (lp.status) {
                "landed" -> MKind.Good
                "failed" -> MKind.Bad
                else -> MKind.Warn
            })
    }

    // Null exposure counts as zero, so the tile stays hidden.
    if ((p.exposure ?: 0) > 0) {
        // The extra spacing sets the exposure tile apart from the tiles above it.
        Spacer(Modifier.height(10.dp))
        // The caption states the holding period from PaymentsPage.HELD_DAYS.
        MStatTile("You're holding others' money", PW.money(p.exposure), MKind.Bad,
            "${PaymentsPage.HELD_DAYS}+ days — we release it to them automatically.")
    }
}


/**
 * Payments. Every payment the firm has sent someone to be paid, and its real
 * state. Nothing is listed as paid because a link was made: a link that has not
 * been paid is owed, however many times it was sent. Anything that has failed
 * is on top and is never treated as done while it sits there.
 */
@Composable
internal fun PaymentsPage(k: Core) {
  // All page state, including the loading, failed and hosted fields, lives in this one PS.
  val st = state(k) { PS() }
  // payGate(k) is the content handed to Guard alongside the page state.
  Guard(k, st) { payGate(k) }
  Shell(k, "Payments") {
    // loading is tested before failed, so while a retry is loading, the spinner shows instead of
    // the old error.
    when {
      // While loading, syncing picks which wait message shows.
      st.loading -> MLoading(if (st.syncing) "Checking Stripe\u2026" else "Loading\u2026")
      // A null problem falls back to a fixed message, and "Try again" calls st.load(k) again.
      st.failed -> MError(st.problem ?: "Couldn't load payments.", "Try again") { st.load(k) }
      else -> Payments(k, st)
    }
  }
}

/** The firm has not been granted payments by its manager, so there is no path in. */
@Composable
private fun payGate(k: Core) {
  // The denied screen keeps the same shell and page title as the real page.
  Shell(k, "Payments") {
    MPageHead("Payments")
    // The denied notice is passed k along with its heading and explanation.
    MDenied("Ask your manager",
      "Payments isn't switched on for your firm. Ask a manager to turn it on in Admin. When it is, Vantage can link this page to Stripe and start taking payments.",
      k)
  }
}

/** The shape the payment arrives in, labelled upright, so it reads as a button. */
@Composable
private fun HostedChoice(st: PS, value: String, label: String) {
  // Only the choice matching st.hosted is drawn semibold, accented and underlined.
  val underline = st.hosted == value
  // Keyed on st and value so each choice keeps one click handler across recompositions. The
  // trailing Unit makes the lambda fit onClick.
  val pick = remember(st, value) { { st.hosted = value; Unit } }
  // Clipping comes before clickable so the press ripple keeps the rounded corners. The 44dp
  // minimum height keeps a short label easy to tap.
  Box(Modifier.defaultMinSize(minHeight = 44.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = pick).padding(horizontal = 4.dp)) {
    // One line only, so a long label is cut off and does not wrap.
    Text(label, fontSize = 13.sp, fontWeight = if (underline) FontWeight.SemiBold else FontWeight.Normal,
      color = if (underline) MPalette.accent else MPalette.ink, textDecoration = if (underline) TextDecoration.Underline else TextDecoration.None, maxLines = 1)
  }
}

