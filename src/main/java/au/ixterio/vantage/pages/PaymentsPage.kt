package au.ixterio.vantage.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.model.Business

@Composable
fun PaymentsPage(b: Business) {
    val scope = rememberCoroutineScope()
    // Rebuilt when the business id changes, so no state carries over between businesses.
    val st = remember(b.id) { PS(b, scope) }
    var got by remember(b.id) { mutableStateOf<StripePage.Got?>(null) }
    var fallback by remember(b.id) { mutableStateOf(false) }
    // Keyed on round as well as the business, so a change to st.round reruns the load.
    LaunchedEffect(b.id, st.round) {
        BoxConnectors.setTarget(b)
        val r = StripePage.load(st.round > 0)
        if (r != null) {
            got = r
            fallback = false
            if (r is StripePage.Got.Ok) {
                st.setAll(r.page)
                st.setCurrency(r.page.currency.lowercase())
                // take runs only on round 0, so later rounds refresh values and currency without
                // repeating it.
                if (st.round == 0) st.take(r.page)
            }
        } else {
            // A null result swaps in the generic JobPage; a later non-null result clears this
            // flag.
            fallback = true
        }
    }
    if (fallback) { JobPage(b, "payments"); return }
    MSheet {
        val ok = got as? StripePage.Got.Ok
        MStack(top = 12, bot = 20, sp = 10) {
            if (ok == null) {
                Text(s("pay_loading", "Loading payments…"), fontSize = 13.sp, color = MUTED)
            } else {
                ok.page.tabs.forEach { t -> BoxStripe.block(t, st) }
                if (ok.page.segTabs.isNotEmpty()) SegTabsGroup(ok.page.segTabs, st)
            }
        }
    }
}
