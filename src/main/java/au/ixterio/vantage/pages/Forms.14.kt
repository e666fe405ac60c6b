package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.PulseClient
import au.ixterio.vantage.ui.MiniPill

// Row of client pills in the project form: a "No client" pill that clears the selection,
// then one pill per client (at most 24).
@Composable
private fun FlowRowScope.ProjectFormClientPills(
    clients: List<PulseClient>,
    client: MutableState<Int?>,
) {
    // Null doubles as the "no client" value, so this pill stays selected until an id is chosen.
    MiniPill("No client", selected = client.value == null, onClick = { client.value = null })
    // A selected id beyond the first 24 leaves every pill unselected.
    clients.take(24).forEach { item ->
        MiniPill(item.company ?: item.name ?: "Client", selected = client.value == item.id, onClick = { client.value = item.id })
    }
}
