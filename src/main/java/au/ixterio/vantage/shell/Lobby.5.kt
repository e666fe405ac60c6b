package au.ixterio.vantage.shell

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

// Lobby card: business mark, status pill, name, line, facts and the open action.
// The arrow nudges to the right while the card is hovered.
@Composable
fun BLobbyCard(b: Business, facts: List<String>, waiting: Int, unread: Int, action: () -> Unit) {
    val (src, hover) = rememberHover()
    val shape = RoundedCornerShape(20.dp)
    // The arrow moves 3dp on hover and springs back when the hover ends.
    val nudge by androidx.compose.animation.core.animateDpAsState(if (hover) 3.dp else 0.dp, spring(0.8f, 600f))
    Column(
        Modifier.fillMaxWidth().heightIn(min = sdp(360f)).softShadow(0.07f, 24f, 10f, 20.dp)
            .softShadow(0.07f, 2f, 1f, 20.dp)
            .background(Look.sheet, shape).clip(shape).press(iS = src, action = action)
            .padding(sdp(26f))
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BBusinessMark(b, 44f)
            // Pushes the pill to the right edge while keeping at least 8dp from the mark.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            // The pill shows only when a count is above zero; zero or negative counts hide it.
            if (waiting > 0 || unread > 0) {
                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(sdp(7f)).background(Look.live, CircleShape))
                    // Waiting takes precedence over unread: "1 needs you", "3 need you", otherwise
                    // "5 new".
                    T(
                        if (waiting > 0) "$waiting need" + (if (waiting == 1) "s" else "") + " you" else "$unread new",
                        Look.inter(12.5f, W.Medium), Look.ink2
                    )
                }
            }
        }
        T(b.name, Look.inter(26f, W.Bold), Look.ink, Modifier.padding(top = sdp(22f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Reserves two lines of 13.5 text at 1.21 times the font size each, so cards line up
        // whether the line wraps or not; with s at 1 that is 32.67dp.
        Box(Modifier.padding(top = sdp(4f)).heightIn(min = (13.5f * s * 1.21f * 2).dp)) {
            T(b.line, Look.inter(13.5f), Look.ink3, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        BHairline(Modifier.padding(vertical = sdp(18f)))
        Column(verticalArrangement = Arrangement.spacedBy(sdp(9f))) { facts.forEach { T(it, Look.inter(14f), Look.ink2, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
        // This weighted spacer pins the Open row to the card bottom; its 24 minimum keeps a gap
        // when the content outgrows the minimum height.
        Spacer(Modifier.weight(1f).heightIn(min = sdp(24f)))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            T("Open", Look.inter(14f, W.Semibold), Look.ink)
            SF("arrow.right", 12f * s, Look.ink, Modifier.offset(x = nudge))
        }
    }
}
