package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** One payee card — an initials avatar (or own-account code) beside the name
 *  and detail line. */
@Composable
private fun ToCard(to: MoneySend.To, own: Boolean, modifier: Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-size circular plate, centred vertically against the text column by the row.
        Box(
            Modifier
                .size(sdp(38f))
                .background(Look.plate, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Own accounts show the currency code in the avatar instead of initials derived from
            // the name. The text is held to one line so it stays inside the circle.
            T(
                if (own) to.currency else MoneyAccounts.initials(to.name),
                Look.inter(12f, W.Bold),
                Look.ink2, maxLines = 1,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // The name is kept to one line and ends with an ellipsis, so a long payee never pushes
            // the detail line down.
            T(to.name, Look.inter(16f, W.Bold), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The detail line may wrap to a second line.
            T(to.detail, Look.inter(12.5f), Look.ink3, maxLines = 2)
        }
    }
}
