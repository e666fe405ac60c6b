package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun PayoutDetail(st: PS, o: StripePage.Payout, p: StripePage.Page) {
    val part = st.parts[o.id]
    // Until the breakdown is cached, part is null and no payment matches, so the list starts
    // empty.
    val inIt = p.payments.filter { part?.charges?.contains(it.id) == true }
    // Load the payout's breakdown once if it isn't cached yet
    LaunchedEffect(o.id) {
        // Re-checks the cache because the effect is keyed only on o.id; a null result is not
        // stored, so the fetch runs again when this payout is next shown.
        if (st.parts[o.id] == null) {
            StripePage.payout(o.id)?.let { st.parts[o.id] = it }
        }
    }
    // Any status other than landed or failed shows as still on its way.
    val pill = when (o.status) {
        "landed" -> "In your bank" to MKind.Good
        "failed" -> "Didn't go through" to MKind.Bad
        else -> "On its way" to MKind.Warn
    }
    val bank = o.bank ?: "your bank"
    Detail(st, p,
        name = "Payout to $bank",
        hero = PW.money(o.amount),
        pill = pill,
        sub = if (o.status == "landed") "Landed ${PW.day(o.at)}"
              else "Lands ${PW.dayIn(o.at)}",
        actions = { MBtn("Open in Stripe", "arrow.up.right.square",
            onClick = { st.browse("https://dashboard.stripe.com/payouts/${o.id}") }) },
        body = { PayoutBody(o, inIt, part) },
        side = {
            MSideCard(if (o.status == "landed") "Landed" else "Lands",
                PW.day(o.at).ifEmpty { "–" }, "to ${o.bank ?: "your bank"}")
        })
}

// ======================================================= RIGHT: money box =====

@Composable
/** -> Stripe balance + a figure for each moving part */
private fun MoneyBox(p: StripePage.Page) = Column {
    MEyebrow("The money\u2019s in three places, always")
    Spacer(Modifier.height(6.dp))

    val avail = p.balAvail.sumOf { it.amt }
    val pend = p.balPend.sumOf { it.amt }
    // Divides by 100.0 to give a fractional amount, e.g. 12345 becomes 123.45.
    val bypBy = p.platMonth / 100.0

    MStatTile("Available to pay out", PW.money(avail),
        when { avail > 5_000_000 -> MKind.Bad; avail > 0 -> MKind.Warn; else -> MKind.Good })
    MStatTile("Still clearing", PW.money(pend),
        if (pend > 0) MKind.Warn else MKind.Good)
    MStatTile("Platform fees this month", PW.fractionMoneyWhole(bypBy), MKind.Neutral)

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
        Spacer(Modifier.height(10.dp))
        MStatTile("You're holding others' money", PW.money(p.exposure), MKind.Bad,
            "${PaymentsPage.HELD_DAYS}+ days — we release it to them automatically.")
    }
}
