package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun ClientPick(pid: PayIDNew, tool: MoneyAccounts.Tool, pick: (MoneySend.Client) -> Unit) {
    /* The payee picker: a search box over the list of your clients who have a phone
     * number or an email. Tapping one hands it to [pick]. */
    T(
        "Clients with a phone number or email. Pick one to pay them by PayID.",
        lined(13.5f), Look.ink2, Modifier.padding(top = sdp(12f)),
    )
    // Each keystroke writes pid.search, and the list below is filtered from it again.
    MSearch("Search clients", pid.search, { pid.search = it }, Modifier.padding(top = sdp(14f)).fillMaxWidth())
    val clients = pid.clients
    // A null list means either the read failed (unread is set) or it is still loading; only a
    // non-null list, even an empty one, shows results.
    if (clients != null) {
        val shown = MoneySend.matching(clients, pid.search)
        // When nothing is shown, the message says whether no client is eligible at all or none
        // matches the current search.
        if (shown.isNotEmpty()) Column(
            Modifier.padding(top = sdp(12f)).fillMaxWidth().background(Look.paper, RoundedCornerShape(sdp(18f))).padding(sdp(6f)),
            verticalArrangement = Arrangement.spacedBy(sdp(2f)),
        ) {
            shown.forEach { c -> WhoRow(null, c.title, c.reach, avatar = { PayeeFace(name = c.title, size = 46f) }, onClick = { pick(c) }) }
        }
        else T(
            if (clients.isEmpty()) "None of your clients has a phone number or email yet."
            else "No client called ${pid.search}.",
            Look.inter(14f), Look.ink3, Modifier.padding(top = sdp(16f), start = sdp(4f)),
        )
    } else if (pid.unread) {
        Note(tool, "Your clients couldn't be read just now. Type their phone number or email instead.", Look.warn, Modifier.padding(top = sdp(12f)))
    } else Box(
        // Placeholder while the clients are still loading.
        Modifier.padding(top = sdp(12f)).fillMaxWidth().height(sdp(180f))
            .background(Look.paper.copy(alpha = 0.6f), RoundedCornerShape(sdp(18f)))
    )
}
