package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.ui.sdp

// Lays out the kitchen order columns: filters and sorts the paid orders by status, then places
// one column for each status in a row.
@Composable
private fun KitchenColumns(k: Kitchen.State, busy: List<String>, tap: (Kitchen.Order, String) -> Unit) {
    val now = rememberTick(15)
    // Orders still upcoming at now are left out of every column, and statuses other than these
    // three appear nowhere.
    val paid = k.orders.filter(Kitchen::paid).filterNot { Kitchen.upcoming(it, now) }
    // Times compare as strings; a missing one becomes empty and sorts ahead of all others.
    val new = paid.filter { it.status == "new" }.sortedBy { it.paidAt.orEmpty() }
    val making = paid.filter { it.status == "making" }.sortedBy { it.startedAt.orEmpty() }
    val ready = paid.filter { it.status == "ready" }.sortedBy { it.finishedAt.orEmpty() }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(16f)), verticalAlignment = Alignment.Top) {
        KitchenColumn("New", null, new, "No new orders.", now, busy, tap)
        KitchenColumn("Making", null, making, "Nothing on the go.", now, busy, tap)
        // The hint shows only while orders are waiting.
        KitchenColumn("Ready", if (ready.isEmpty()) null else "check the code", ready, "Nothing waiting.", now, busy, tap)
    }
}
