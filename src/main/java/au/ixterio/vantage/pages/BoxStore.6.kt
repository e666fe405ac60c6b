package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Shows why the load failed; the retry button does nothing while a read is already under way.
@Composable
private fun Failed(why: String, reading: Boolean, retry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(14f))) {
        PageSentence(why)
        // The label also follows reading, so while a read is under way the one button both shows
        // that state and ignores taps.
        PillButton(if (reading) "Asking again…" else "Try again", icon = "arrow.clockwise", onClick = { if (!reading) retry() })
    }
}

@Composable
private fun NotConnected(connected: () -> Unit) {
    // Passes the callback straight through and adds no layout of its own around the card.
    ConnectStoreCard(connected = connected)
}

@Composable
private fun NoStoreHere() {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
        PageSentence("Your box does not read a store yet.")
        T(
            "Your box answers this device, but it is not running the part that reads a store. Acme sets that up on the box; then your products, orders and customers show here.",
            Look.inter(14f), Look.ink2, Modifier.widthIn(max = sdp(760f)),
        )
    }
}
