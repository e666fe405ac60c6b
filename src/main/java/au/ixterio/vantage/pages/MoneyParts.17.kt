package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.sdp
import kotlin.math.roundToInt

/** Invoice status → lozenge colour. The one status palette the whole money area shares. */
@Composable
internal fun statusFill(status: String): Triple<Color, Color, String> = when (status) {
    "Draft"     -> Triple(MS.text4.copy(0.18f), MS.text4, "Draft")
    "Submitted" -> Triple(MS.gold.copy(0.18f), MS.gold, "Submitted")
    "Partial"   -> Triple(MS.sky.copy(0.18f), MS.sky, "Part-paid")
    "Paid"      -> Triple(Color(0xFF4a7a5a).copy(0.18f), Color(0xFF7FD8A8), "Paid")
    "Cancelled" -> Triple(MS.editorial.copy(0.18f), MS.editorial, "Cancelled")
    else        -> Triple(MS.btnFill, MS.text2, status)
}

@Composable
internal fun StatusLozenge(status: String, small: Boolean = false) {
    // An unknown status keeps its raw text as the label, on the neutral button fill.
    val (fill, text, label) = statusFill(status)
    Box(
        Modifier.background(fill, RoundedCornerShape(99.sdp))
            .padding(horizontal = (if (small) 8 else 10).sdp, vertical = (if (small) 2 else 3).sdp),
    ) { Text(label, color = text, fontSize = (if (small) 10 else 11).sp, fontWeight = FontWeight.SemiBold) }
}

/** A document reference in a column's accent colour. */
@Composable
internal fun DocRef(text: String, weight: Float) {
    // Size grows with weight, so a weight of 1 gives 13sp.
    Text(
        text, color = MS.gold, fontSize = (12 + weight).sp, fontWeight = FontWeight.SemiBold,
        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 5.sdp),
    )
}

/** One list row on the shared column grid. A row given `open` gets a press and a hover
 *  wash; the wash also shows while the row's menu is open. */
@Composable
internal fun MRow(
    cols: List<Float>,
    open: (() -> Unit)? = null,
    menu: List<MItem> = emptyList(),
    content: @Composable () -> Unit,
) {
    // The pointer writes `at`; the menu draws in the tree via MMenu below.
    val (src, hover) = rememberHover()
    // Where the row was right-clicked; null while no menu is open.
    var at by remember { mutableStateOf<Offset?>(null) }
    // A Box, so the menu layers over the row's columns instead of being laid out after them.
    Box {
        MCols(
            cols,
            Modifier
                .fillMaxWidth()
                .background(
                    if ((hover && open != null) || at != null) MS.field else Color.Transparent,
                    RoundedCornerShape(sdp(12f)),
                )
                .onPointerEvent(PointerEventType.Press) {
                    // Only a secondary press on a row that has entries opens the menu. A primary
                    // press is left to the tap handler below.
                    if (menu.isNotEmpty() && it.buttons.isSecondaryPressed) {
                        // The position is local to this row's box, and MMenu is offset from that
                        // same box.
                        at = it.changes.first().position
                    }
                }
                .then(if (open != null) Modifier.press(source = src, onTap = open) else Modifier)
                .padding(vertical = sdp(11f)),
            content,
        )
        // The menu exists only while `at` is set. Its close callback clears `at`, which also drops
        // the row wash.
        at?.let { pos ->
            MMenu(menu, IntOffset(pos.x.roundToInt(), pos.y.roundToInt()), { at = null })
        }
    }
}

/** A popup menu drawn in the tree at the right-clicked row. It anchors from the top-left
 *  and the *window* clips the part that runs off, so opening one near the bottom edge
 *  would lose the bottom entries.
 *
 *  The menu anchors on the cursor and the whole surface is shifted up by however much
 *  runs off the bottom. Clamped too, for a menu taller than the viewport. */
@Composable
internal fun MMenu(items: List<MItem>, at: IntOffset, close: () -> Unit) {
    val density = LocalDensity.current
    val win = currentWindowDpSize()
    // Starts at zero, so the first frame places the menu at the cursor unshifted. onSizeChanged
    // then stores the real size and the next pass applies the shift.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val needDp = with(density) { size.height.toDp() }
    val x = with(density) { at.x.toDp().value }
    val y = with(density) {
        val wouldEnd = at.y.toDp().value + needDp.value
        // Shift up only once the menu has been measured. Example: a click at 700dp with a 150dp
        // menu in an 800dp window would end at 850, so y becomes 650. A 900dp menu clamps to 0.
        if (needDp.value > 0 && wouldEnd > win.height.value) {
            maxOf(0f, win.height.value - needDp.value)
        } else {
            at.y.toDp().value
        }
    }

    // A full-width layer over the rows: a click anywhere on it closes the menu.
    Box(
        Modifier
            .fillMaxWidth()
            .background(MS.app)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { close() },
    ) {
        // The lambda offset re-reads x and y at placement, so a new measured size moves the menu
        // without a new layout.
        Box(
            Modifier.offset { IntOffset(x.sdp.roundToPx(), y.sdp.roundToPx()) }
                .onSizeChanged { size = it }
                .background(MS.editorial, RoundedCornerShape(8.sdp))
                .padding(5.sdp),
        ) {
            Column(modifier = Modifier.width(170.dp)) {
                items.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { item.run { action() }; close() }
                            .padding(horizontal = 9.sdp, vertical = 6.sdp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.sdp),
                    ) {
                        // Entries without a dot start their label flush left, since spacedBy only
                        // adds a gap between children that are present.
                        item.dot?.let { Box(Modifier.size(6.sdp).background(it, CircleShape)) }
                        Text(
                            item.label, color = MS.text2, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/** One context-menu entry: a label, an optional status-colour dot and its action. */
internal data class MItem(val label: String, val dot: Color? = null, val action: () -> Unit)
