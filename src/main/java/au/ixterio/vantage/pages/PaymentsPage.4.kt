package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import au.ixterio.vantage.ui.sdp

// Payments list: header with actions, source line, pending notice, tabs, figures and the list body.
@Composable
private fun ListPage(st: PS, p: StripePage.Page) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f)),
    ) {
        MTop(
            eyebrow = "Money",
            title = "Payments",
            sentence = { Sentence(p) },
            actions = {
                if (st.hasStripe && !p.waiting.contains("invoices")) {
                    // Offered only when Stripe is connected and "invoices" is no longer listed in
                    // p.waiting; the pay link button is always shown.
                    MBtn("New invoice", icon = "doc.text") { st.startInvoice() }
                }
                MBtn("New pay link", icon = "link") { st.startLink() }
            },
        )

        SrcLine(st, Modifier.padding(top = sdp(10f)))

        // The pending notice needs both something waiting and a Stripe connection.
        if (p.waiting.isNotEmpty() && st.hasStripe) {
            Waiting(st, p, modifier = Modifier.padding(top = sdp(10f)))
        }

        // Switching tabs resets the search, the filter and any open panel.
        MTabs(tabs(st, p), st.tab, modifier = Modifier.padding(top = sdp(22f))) {
            st.tab = it
            st.q = ""
            st.filter = "all"
            st.panel = null
        }

        Figures(st, p, modifier = Modifier.padding(top = sdp(22f)))

        // weight(1f) gives the list body whatever height remains below the header, tabs and
        // figures.
        Column(Modifier.fillMaxWidth().weight(1f)) {
            ListBody(st, p)
        }
    }
}
