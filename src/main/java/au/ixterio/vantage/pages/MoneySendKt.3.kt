package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun PayIDSwitch(on: Boolean, elsewhere: Boolean, pick: (Boolean) -> Unit) {
    Box(Modifier.padding(top = sdp(8f))) {
        // The keys map onto the Boolean: pick gets true only for "payid", and the selection is
        // derived back from on.
        MSeg(listOf("bank" to "Bank account", "payid" to "PayID"), if (on) "payid" else "bank") { pick(it == "payid") }
    }
    // The connector note shows only when PayID is picked and elsewhere is set.
    if (on && elsewhere) Row(Modifier.padding(start = sdp(4f), top = sdp(8f)), horizontalArrangement = Arrangement.spacedBy(sdp(7f)), verticalAlignment = Alignment.CenterVertically) {
        ConnectorLogo("airwallex", sdp(18f))
        T("PayID payments go from Airwallex", Look.inter(12.5f, W.Semibold), Look.ink2)
    }
}
