package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable
private fun PickClientsRow(open: () -> Unit) {
    // The same src goes to press, so hovering this row swaps its background from paper to plate.
    val (src, hover) = rememberHover()
    // Order matters: the top padding sits outside the rounded background and the press area, so
    // the gap above is neither tinted nor pressable, while the horizontal padding sits inside
    // both.
    Row(
        Modifier
            .padding(top = sdp(14f))
            .fillMaxWidth()
            .height(sdp(56f))
            .background(if (hover) Look.plate else Look.paper, RoundedCornerShape(sdp(14f)))
            .press(src, open)
            .padding(horizontal = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PayeeFace("", 36f, false, null, "person.2.fill")
        // weight(1f) gives the text all width left by the face and chevron, keeping the chevron at
        // the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            T("Pick from Clients", Look.inter(14.5f, W.Bold), Look.ink, maxLines = 1)
            T(
                "Their name and phone number or email, filled in",
                Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        SF("chevron.right", 10.5f * s, Look.ink3)
    }
}
