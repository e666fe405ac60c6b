package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Content of the promotion-code page: a preview of what the customer sees at checkout
// (the amounts, the code line or the add-code prompt, the pay button) and where the code works.
@Composable
private fun ColumnScope.NewCodeContent(
    biz: String,
    eg: Double,
    shows: Boolean,
    cut: Double,
    code: String,
) {
    // Checkout preview card.
    Pvl("What the customer sees when they pay", first = true)
    Column(
        Modifier
            .fillMaxWidth()
            .background(MS.field, RoundedCornerShape(sdp(14f)))
            .padding(start = sdp(18f), end = sdp(18f), top = sdp(18f), bottom = sdp(16f)),
    ) {
        BizMark(biz)
        Column(Modifier.padding(top = sdp(12f))) {
            InvLineRow("Monthly plan", PW.money(eg), dark = false)
            // When shows is false, neither code nor cut is used anywhere, including the totals
            // below.
            if (shows) {
                Row(Modifier.fillMaxWidth().padding(vertical = sdp(5f))) {
                    T(
                        code,
                        Look.inter(12.5f, W.Bold, 0.75f),
                        Look.ink,
                        modifier = Modifier.weight(1f),
                    )
                    T("−${PW.money(cut)}", Look.inter(13f, tabular = true), Look.ink)
                }
            } else {
                // Add-code prompt, underlined.
                T(
                    "Add promotion code",
                    Look.inter(13f).copy(textDecoration = TextDecoration.Underline),
                    Look.ink,
                    modifier = Modifier.padding(vertical = sdp(5f)),
                )
            }
            // Clamped at zero so a cut larger than the plan never shows a negative total. For
            // example, eg 149 and cut 200 gives 0, not −51. When shows is false, cut is ignored
            // and the line is simply eg.
            InvLineRow("They pay", PW.money(maxOf(0.0, eg - if (shows) cut else 0.0)), total = true, dark = false)
        }
        // Same expression as the They pay line, so the button and the total always agree. Change
        // both together.
        PayButton("Pay ${PW.money(maxOf(0.0, eg - if (shows) cut else 0.0))}", dark = false)
        // The caption text is fixed and does not follow eg.
        T(
            "An example on a \$149 plan · a Stripe page",
            Look.inter(11.5f),
            Look.ink3,
            modifier = Modifier.fillMaxWidth().padding(top = sdp(9f)),
            align = TextAlign.Center,
        )
    }
    Pvl("Where it works")
    Steps(
        listOf(
            "On a *pay link*, when you tick Accept a discount code.",
            "At checkout for online orders and table deposits.",
        ),
    )
}
