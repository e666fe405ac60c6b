package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Row warning about old payees still set up in the user's banks.
@Composable
private fun LeftoverRow(
    leftovers: List<MoneySend.Leftover>,
    on: Boolean,
    enabled: Boolean,
    open: () -> Unit,
) {
    // distinct() names each bank once when it holds several leftover payees; kind stands in for a
    // null toolName.
    val banks = leftovers.map { MoneySend.short(it.kind, it.toolName ?: it.kind) }.distinct()
    // Bottom padding sits before the background, so the gap stays outside the tint, while the
    // later horizontal padding only insets the content. The tint deepens from 0.14 to 0.22 when
    // on.
    Row(
        Modifier.padding(bottom = sdp(14f)).fillMaxWidth().height(sdp(40f))
            .background(Look.warn.copy(if (on) 0.22f else 0.14f), RoundedCornerShape(sdp(12f)))
            .press(enabled, onClick = open)
            .padding(horizontal = sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SF("exclamationmark.circle", 13f * s, Look.warn)
        // Plural unless exactly one, e.g. 3 gives "3 old payees still in …". The weight(1f) makes
        // the text take the spare width so the chevron stays at the right edge.
        T(
            "${leftovers.size} old payee" +
                (if (leftovers.size == 1) "" else "s") + " still in " +
                MoneyAccounts.list(banks),
            Look.inter(13.5f, W.Semibold), Look.ink, Modifier.weight(1f),
            1, TextOverflow.Ellipsis,
        )
        SF("chevron.right", 11f * s, Look.ink3)
    }
}
