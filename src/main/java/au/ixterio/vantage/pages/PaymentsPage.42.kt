package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

private val E_INK = Color(0xFF0E1013)
private val E_GREY = Color(0xFF8B8F95)

// Invoice preview shown on the new-invoice screen: its lines, GST, total and pay button.
@Composable
private fun ColumnScope.InvoiceContent(
    total: Int,
    due: String,
    page: StripePage.Page,
    lines: List<Pair<String, Int>>,
    state: PS,
    gst: Int,
) {
    // A total of zero or less hides the lines and pay button and shows a hint instead.
    if (total > 0) {
        T(
            text = "${PW.cents(total)} due $due",
            fontFamily = Look.inter(13.5f), color = E_INK,
            modifier = Modifier.padding(top = sdp(12f)),
        )
        Column(Modifier.padding(top = sdp(10f))) {
            lines.forEach { (wt, c) ->
                InvLineRow(wt.ifEmpty { "A line" }, PW.cents(c), total = false, dark = false)
            }
            // GST shows only when invGst is set; total is used as given and is never summed from
            // the lines and gst here.
            if (state.invGst) {
                InvLineRow("GST", PW.cents(gst), total = false, dark = false)
            }
            InvLineRow("Amount due", PW.cents(total), total = true, dark = false)
        }
        PayButton("Pay this invoice", dark = false)
    } else {
        // The hint depends on whether the page has any quotes.
        T(
            if (page.quotes.isEmpty()) "The invoice shows here as you type the lines."
            else "The invoice shows here once you pick a quote.",
            fontFamily = Look.inter(13.5f), color = E_GREY,
            modifier = Modifier.padding(top = sdp(12f)),
        )
    }
}
