package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

/** Segmented control: one choice per (key, label) pair; reports the picked key. */
@Composable
fun MSeg(items: List<Pair<String, String>>, on: String, pick: (String) -> Unit) {
    Row(Modifier.background(MS.plate, RoundedCornerShape(sdp(11f)))
        .padding(sdp(3f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(2f))) {
        // A key matching no entry leaves every segment unselected; repeated keys all show as
        // selected.
        items.forEach { (k, l) ->
            val chosen = on == k
            // Padding comes after press, so the whole padded area takes the tap, not just the
            // label.
            Box(Modifier
                .then(if (chosen) Modifier.softShadow(0.14f, 3f, 1f, sdp(8f)) else Modifier)
                .background(if (chosen) Look.sheet else Color.Transparent, RoundedCornerShape(sdp(8f)))
                .press(onClick = { pick(k) })
                .padding(horizontal = sdp(16f), vertical = sdp(7f))) {
                // Labels never wrap, so each segment is as wide as its label.
                T(l, Look.inter(13.5f, W.Semibold),
                    if (chosen) Look.ink else Look.ink2,
                    maxLines = 1, softWrap = false)
            }
        }
    }
}
