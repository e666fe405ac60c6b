package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.B3ToggleRow
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.JsonObject

// Editor for the own mail addresses, the name each one shows, and the read-only toggle.
@Composable
private fun NamesPage(own: List<JsonObject>, only0: Boolean, q: String, done: () -> Unit) {
    // Seeded only on first composition; later changes to own are not picked up. A missing address
    // or name becomes an empty string.
    val rows = remember { mutableStateListOf<Pair<String, String>>().also { r -> r.addAll(own.map { (str(it, "address") ?: "") to (str(it, "name") ?: "") }) } }
    // Like rows, this starts from only0 once and is then owned by this page.
    val only = remember { mutableStateOf(only0) }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The header content gets the shared state holders, so it can read and set them.
    PageTop("Addresses") { NamesPageContent(done, scope, q, working, problem, rows, only) }
    Column(modifier = Modifier.widthIn(max = sdp(640f)).padding(top = sdp(28f)), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        rows.forEachIndexed { i, r ->
            val (a, n) = r
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit replaces the whole pair at index i and keeps the other half, since a
                // Pair cannot be changed in place.
                Box(modifier = Modifier.weight(1f)) { HouseField("hello@yourbusiness.com.au", a) { v -> rows[i] = v to rows[i].second } }
                Box(modifier = Modifier.weight(1f)) { HouseField("Name it shows (optional)", n) { v -> rows[i] = rows[i].first to v } }
                // The removal runs on tap, after this loop has finished, so the later rows shift
                // down by one index.
                Box(modifier = Modifier.size(24.dp).press { rows.removeAt(i) }, contentAlignment = Alignment.Center) { SF("minus.circle", 13f * s, Look.ink3) }
            }
        }
        Box(modifier = Modifier) { MiniPill("Add an address", "plus", onClick = { rows.add("" to "") }) }
        B3ToggleRow("Read only mail sent to these addresses", "For a shared mailbox, like a personal Gmail.", checked = only.value) { only.value = !only.value }
        // The error text is shown only while problem is non-null.
        problem.value?.let { T(it, Look.inter(12f, W.Medium), Look.bad) }
    }
}
