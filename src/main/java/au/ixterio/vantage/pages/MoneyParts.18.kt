package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

// Popup menu listing the given items, each with an optional icon and title;
// tapping an item closes the menu and runs its action. Items without an action show as a gap.
@Composable
fun MMenu(items: List<MItem>, at: IntOffset, close: () -> Unit) {
    Popup(
        offset = at,
        onDismissRequest = close,
        properties = PopupProperties(focusable = true)
    ) {
        // IntrinsicSize.Max together with each row's fillMaxWidth makes every row as wide as the
        // widest title, and never narrower than 200.
        Column(
            Modifier.padding(12.dp).softShadow(if (AppSettings.dark) 0.60f else 0.22f, 40f, 16f, sdp(14f))
                .softShadow(0.06f, 6f, 2f, sdp(14f))
                .background(if (AppSettings.dark) Color(0xFF232420) else Color.White, RoundedCornerShape(sdp(14f)))
                .padding(sdp(6f)).width(IntrinsicSize.Max)
        ) {
            items.forEach { m ->
                val run = m.run
                if (run == null) {
                    Spacer(Modifier.height(sdp(6f)))
                    // Acts as a continue: an item without an action becomes a separator gap and
                    // gets no row, hover state or tap handler.
                    return@forEach
                }
                val (hs, hv) = rememberHover()
                    Row(
                        Modifier.fillMaxWidth().widthIn(min = sdp(200f))
                            .background(if (hv) MS.plate else Color.Transparent, RoundedCornerShape(sdp(8f)))
                            .press(source = hs) { close(); run() }.padding(horizontal = sdp(10f), vertical = sdp(8f)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(sdp(10f))
                    ) {
                        if (m.icon != null) SF(
                            m.icon,
                            11.5f * s,
                            if (m.bad) Look.bad else Look.ink2
                        )
                        // Titles stay on one line, so a long title widens the menu rather than
                        // wrapping.
                        T(m.title, Look.inter(13.5f), if (m.bad) Look.bad else Look.ink, maxLines = 1, softWrap = false)
                    }
                
            }
        }
    }
}
