package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Sheet content: spinner while loading, the error with a retry button, or the stage.
@Composable
private fun BoxScope.PaymentsSheet(st: PS, got: MutableState<StripePage.Got?>) {
    // A null result still shows the spinner.
    when (val g = got.value) {
        null -> MoneyLoading()
        is StripePage.Got.Failed -> WaitingTop {
            T(g.message, Look.inter(14f), Look.ink2, Modifier.widthIn(max = sdp(640f)))
            Row {
                // Retry only increments the round counter and fetches nothing here.
                MBtn("Try again", "arrow.clockwise") { st.round++ }
            }
        }
        is StripePage.Got.Ok -> Stage(st, StripePage.only(g.page, st.only))
    }
}

@Composable
private fun ColumnScope.ListRows(rows: List<StripePage.Pay>, p: StripePage.Page, st: PS) {
    rows.forEach { PayRow(st, it, p) }
    // The message depends on whether the page has no payments at all, or only none left after the
    // search or status filter.
    if (rows.isEmpty()) {
        MEmpty(
            if (p.payments.isEmpty()) "No payments yet" else "No payments match",
            if (p.payments.isEmpty()) "They show here as soon as Stripe takes one."
            else "Try another search or status.",
        )
    }
}

// A null source counts every payment.
private fun srcLineCount(all: StripePage.Page, k: String?) = all.payments.count { k == null || it.src == k }
