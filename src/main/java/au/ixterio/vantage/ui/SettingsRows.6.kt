package au.ixterio.vantage.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

/** Single-select segmented pill. A raised cushion springs between
 *  options by their live-measured position and width; the chosen
 *  label is drawn semibold in the primary ink. */
@Composable
fun B3Segments(options: List<Segment>) {
    val density = LocalDensity.current
    val n = options.size
    // Keyed on the option count so the lists are rebuilt at the new size. They are zero-filled so
    // every index is valid before the first layout.
    val lefts = remember(n) { mutableStateListOf<Float>().apply { repeat(n) { add(0f) } } }  // px
    val widths = remember(n) { mutableStateListOf<Float>().apply { repeat(n) { add(0f) } } } // px
    // If no option is on, the cushion sits under the first cell.
    val on = options.indexOfFirst { it.on }.coerceAtLeast(0)
    // In calm motion a critically damped, very stiff spring makes the cushion effectively snap.
    val xState = animateDpAsState(
        with(density) { (if (on in lefts.indices) lefts[on] else 0f).toDp() },
        if (Motion.calm) spring(dampingRatio = 1f, stiffness = 10000f) else spring(dampingRatio = 0.82f, stiffness = 500f),
    )
    val wState = animateDpAsState(
        with(density) { (if (on in widths.indices) widths[on] else 0f).toDp() },
        if (Motion.calm) spring(dampingRatio = 1f, stiffness = 10000f) else spring(dampingRatio = 0.82f, stiffness = 500f),
    )
    Box(
        // A sunken well (10dp corners) carrying one raised cushion that
        // springs between the measured cells; cells are 30 tall and the
        // active label is semibold.
        modifier = Modifier
            .background(Look.rule, RoundedCornerShape(10.dp))
            .padding(3.dp)
            .width(IntrinsicSize.Max),
        contentAlignment = Alignment.TopStart,
    ) {
        // The cushion stays hidden until a cell has been measured; with no options or before the
        // first layout the target width is zero.
        if (wState.value > 0.dp) {
            Box(
                modifier = Modifier
                    .offset(x = xState.value)
                    .width(wState.value)
                    .height(sdp(30f))
                    .softShadow(0.1f, 1.5f, 1.0f, 8.dp)
                    .background(Look.sheet, RoundedCornerShape(8.dp)),
            )
        }
        // Equal weights inside the well's IntrinsicSize.Max width give every cell the widest
        // label's width.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            options.forEachIndexed { i, opt ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(sdp(30f))
                        .onGloballyPositioned {
                            // Offsets are taken from the Row, which sits inside the same 3dp
                            // padding as the cushion, so both share one origin. Each layout pass
                            // writes these lists, and that moves the spring targets.
                            lefts[i] = it.positionInParent().x
                            widths[i] = it.size.width.toFloat()
                        }
                        .press { opt.pick() }
                        .padding(horizontal = sdp(12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        opt.title,
                        style = Look.inter(13f, if (opt.on) W.Semibold else W.Medium),
                        color = if (opt.on) Look.ink else Look.ink2,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
        }
    }
}
