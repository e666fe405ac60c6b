package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import java.awt.Cursor

@Composable
private fun GripKnob(g: Grip, small: Boolean, x: Float, y: Float, keys: Array<Any>, start: () -> Unit, moved: (Offset) -> Unit, ended: () -> Unit) {
    val c = if (small) Look.accent else Look.ink2
    val cur = when { g.corner -> 1; g.across -> 11; else -> 8 }  // crosshair, e-resize, n-resize
    val total = remember { mutableStateOf(Offset.Zero) }
    // Shifting by 15 centres the 30dp hit area on (x, y), with x and y read as dp.
    Box(Modifier.offset((x - 15f).dp, (y - 15f).dp).size(30.dp).pointerHoverIcon(PointerIcon(Cursor(cur)))
        .pointerInput(*keys) {
            // moved always gets the whole drag since onDragStart, not the last step; total is
            // zeroed on each start so a new drag never adds to the old sum. Cancel calls ended
            // just like a release.
            detectDragGestures(onDragStart = { total.value = Offset.Zero; start() },
                onDragEnd = { ended() }, onDragCancel = { ended() },
                onDrag = { c2, d -> c2.consume(); total.value = total.value + d; moved(total.value) })
        }, contentAlignment = Alignment.Center) {
        val thick = if (small) 7.dp else 9.dp; val length = if (small) 22.dp else 34.dp
        // Corners get a dot; an across grip is an upright bar, thick wide and length tall, other
        // edge grips lie flat.
        if (g.corner) Box(Modifier.size(if (small) 14.dp else 18.dp).background(c, CircleShape).border(2.dp, Look.paper, CircleShape))
        else Box(Modifier.size(if (g.across) thick else length, if (g.across) length else thick).rct(c, 50).border(1.5.dp, Look.paper, RoundedCornerShape(50)))
    }
}

/**
 * round is a percent of the shorter side, so 50 gives fully rounded ends.
 */
private fun Modifier.rct(color: Color, round: Int) = this.background(color, RoundedCornerShape(round))
