/*
 * Builds a dropdown menu. BMenu keeps an open flag for each call site and flips it when its label
 * is pressed. While the flag is set, it shows a focusable popup listing each MenuItem by title,
 * and choosing a row clears the flag and then calls that item's pick. MenuChip draws a rounded
 * label with an optional icon, a title and a down chevron, which suits BMenu's label slot.
 */
package au.ixterio.vantage.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

// MARK: — dropdown menu chip

@Composable
fun BMenu(items: List<MenuItem>, label: @Composable () -> Unit) {
    // remember keeps the flag across recompositions, so it starts closed and each BMenu opens and
    // closes independently of the others.
    var open by remember { mutableStateOf(false) }
    Box {
        // The same press both opens and closes, so pressing the label while the menu is open hides
        // it.
        Box(Modifier.press { open = !open }) { label() }
        if (open) {
            // The popup is pushed down from the label's top-left by 34 * s, truncated to whole
            // pixels, and any dismiss request clears the flag.
            Popup(
                offset = IntOffset(0, (34 * s).toInt()),
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                // Width stays between 180 and 420 dp and height is capped at 420 dp. Padding is
                // applied after verticalScroll, so the 6 dp top and bottom gaps scroll with the
                // items.
                Column(
                    Modifier.widthIn(min = 180.dp, max = 420.dp)
                        .heightIn(max = 420.dp)
                        .softShadow(0.18f, 16f, 6f, 12.dp)
                        .background(Look.sheet, RoundedCornerShape(12.dp))
                        .border(1.dp, Look.rule2, RoundedCornerShape(12.dp))
                        .verticalScroll(rememberScrollState()).padding(vertical = 6.dp)
                ) {
                    // Each row's action clears the flag before calling pick, so the menu closes on
                    // every choice. An empty list still shows the framed column with only its 12
                    // dp of padding.
                    items.forEach { it ->
                        Box(Modifier
                            .fillMaxWidth()
                            .heightIn(min = 32.dp)
                            .hoverRow(8f) { open = false; it.pick() }
                            .padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                            T(it.title, Look.inter(13.5f), Look.ink, lines = 1)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MenuChip(title: String, icon: String? = null, height: Float = 26f) {
    // Height and horizontal spacing go through sdp, while the 8 dp corner radius stays fixed.
    Row(
        Modifier.height(sdp(height)).background(Look.rule, RoundedCornerShape(8.dp))
            .padding(horizontal = sdp(10f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(5f)), verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null icon, the row starts directly with the title.
        icon?.let { SF(it, 10.5f * s, Look.ink2) }
        T(title, Look.inter(12.5f, W.Semibold), Look.ink2, lines = 1)
        SF("chevron.down", 9f * s, Look.ink2)
    }
}
