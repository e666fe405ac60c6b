/*
 * Draws the custom title-bar chrome for a Compose desktop window backed by an AWT Window. It
 * provides caption buttons to minimise, maximise or restore, and close the window. A shelf
 * modifier moves the window, either through WinChrome in native mode or by tracking pointer
 * positions on the screen. Edge and corner handles resize it. One file-level snapshot state,
 * restore, holds the bounds saved before maximising; it is null when the window is not maximised,
 * it drives the caption icon, and both drag-restore and any resize press clear it. Drag and resize
 * read screen coordinates from MouseInfo because the window moves under the pointer.
 */
package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.rememberHover

import java.awt.Cursor
import java.awt.Frame
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowEvent

import kotlin.math.abs

/*
 * Caption buttons, maximise/restore, and drag/resize handling for the window.
 */

@Composable
fun CaptionButtons(window: Window?, modifier: Modifier = Modifier) {
    // The three buttons sit left to right: minimise, maximise or restore, then close.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Minimising needs a Frame; for any other Window the as? cast yields null and the click
        // does nothing.
        CaptionButton(
            icon = Icons.Outlined.Remove,
            hoverFill = Look.rule,
            hoverInk = Look.ink,
            onClick = { (window as? Frame)?.extendedState = Frame.ICONIFIED },
        )
        // isMaximised reads the restore snapshot state, so this icon recomposes whenever
        // toggleMaximise or a drag or resize changes it.
        CaptionButton(
            icon = if (isMaximised()) Icons.Outlined.FilterNone else Icons.Outlined.CropSquare,
            hoverFill = Look.rule,
            hoverInk = Look.ink,
            onClick = { window?.let(::toggleMaximise) },
        )
        // Posting WINDOW_CLOSING lets the window's own closing handling decide what happens,
        // rather than disposing the window here.
        CaptionButton(
            icon = Icons.Outlined.Close,
            hoverFill = Color(0xFFC42B1C),
            hoverInk = Color.White,
            onClick = { window?.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) },
        )
    }
}

@Composable
private fun CaptionButton(
    icon: ImageVector,
    hoverFill: Color,
    hoverInk: Color,
    onClick: () -> Unit,
) {
    // The interaction source feeds hoverable, and the hover flag picks both the background fill
    // and the icon tint.
    val (source, hover) = rememberHover()
    Box(
        modifier = Modifier
            .size(46.dp, 32.dp)
            .background(if (hover) hoverFill else Color.Transparent)
            .hoverable(source)
            .pointerInput(Unit) { detectClick(onClick) },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (hover) hoverInk else Look.ink2,
        )
    }
}

/** Calls [onClick] whenever a pointer is released over the element. */
private suspend fun PointerInputScope.detectClick(
    onClick: () -> Unit,
) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // A click fires on any Release event in which at least one change went from down to
            // up. Nothing is consumed, so other handlers still see these events.
            val released = event.type == PointerEventType.Release && event.changes.any { it.changedToUp() }
            if (released) onClick()
        }
    }
}

// --- maximise / restore ---------------------------------------------------

private var restore: Rectangle? by mutableStateOf(null)

/**
 * A saved restore rectangle is the only marker of the maximised state; the window's extended state
 * is never consulted.
 */
fun isMaximised(): Boolean = restore != null

/**
 * This toggles by hand rather than through Frame state. If bounds were saved, it puts them back
 * and clears them. Otherwise it saves the current bounds and fills the work area of the screen the
 * window is on.
 */
fun toggleMaximise(w: Window) {
    val was = restore
    if (was != null) {
        w.bounds = was
        restore = null
        return
    }
    // The bounds are saved before being overwritten, so a later toggle returns the window to
    // exactly where it was.
    restore = w.bounds
    val gc = w.graphicsConfiguration
    // Screen insets exclude taskbars and docks. For example, a 1920×1080 screen at (0,0) with a 40
    // px bottom inset gives the bounds (0, 0, 1920, 1040).
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
    val b = gc.bounds
    w.bounds = Rectangle(
        b.x + insets.left,
        b.y + insets.top,
        b.width - insets.left - insets.right,
        b.height - insets.top - insets.bottom,
    )
}

// --- move by dragging the shelf ------------------------------------------

fun Modifier.dragsWindow(window: Window): Modifier =
    if (WinChrome.mode == WinChrome.Mode.Native) {
        // In native mode the host performs the move itself.
        nativeDrag()
    } else {
        // Drive the move by hand from screen coordinates, since the window
        // moves under the pointer as it drags. A double press toggles
        // maximise; dragging a maximised window restores it first.
        pointerInput(window) {
            // start is the screen point of the press and origin is the window's location at that
            // moment. lastClick is the time of the last press in milliseconds; it is reset to 0
            // after a double press so that a third press does not count as another double.
            var start: Point? = null
            var origin: Point? = null
            var lastClick = 0L

            awaitPointerEventScope {
                while (true) {
                    val e = awaitPointerEvent()
                    when (e.type) {
                        PointerEventType.Press -> {
                            val now = System.currentTimeMillis()
                            // Two presses within 400 ms toggle maximise. Clearing start keeps the
                            // moves that follow from dragging the window.
                            if (now - lastClick < 400) {
                                toggleMaximise(window)
                                lastClick = 0
                                start = null
                            } else {
                                lastClick = now
                                start = MouseInfo.getPointerInfo().location
                                origin = window.location
                            }
                        }
                        PointerEventType.Move -> {
                            // Moves with no recorded press are ignored. If no button is still
                            // held, the drag ends even though no Release was seen.
                            val s = start ?: continue
                            if (e.changes.none { it.pressed }) { start = null; continue }
                            val p = MouseInfo.getPointerInfo().location

                            val r = restore
                            // A maximised window restores only after the pointer moves more than 4
                            // px on either axis, so a small jitter does not unmaximise it.
                            if (r != null && (abs(p.x - s.x) > 4 || abs(p.y - s.y) > 4)) {
                                restore = null
                                // The restored window keeps the pointer at the same horizontal
                                // fraction of its width. For example, maximised at x=0 with width
                                // 1920 and the pointer at x=960, fx is 0.5; a 1000 px restore
                                // width then gives x = 960 − 500 = 460, with the top 16 px above
                                // the pointer.
                                val fx = (p.x - window.x).toDouble() / window.width
                                window.bounds = Rectangle(
                                    (p.x - r.width * fx).toInt(),
                                    p.y - 16,
                                    r.width,
                                    r.height,
                                )
                                // Re-anchoring start and origin makes the remaining drag relative
                                // to the restored position, not the maximised one.
                                start = p
                                origin = window.location
                            }
                            val o = origin ?: continue
                            // The position is computed from the total pointer offset since the
                            // press rather than step by step, so errors do not accumulate over a
                            // long drag.
                            window.setLocation(o.x + (p.x - s.x), o.y + (p.y - s.y))
                        }
                        PointerEventType.Release -> start = null
                    }
                }
            }
        }
    }

/** Lets the host move the window natively, on the events as they come. */
private fun Modifier.nativeDrag(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // Events are read in the Main pass and are not consumed, so child elements on the
                // shelf still get them.
                val e = awaitPointerEvent(PointerEventPass.Main)
                // Every event but Exit and Scroll hands the drag to the host.
                if (e.type != PointerEventType.Exit
                    && e.type != PointerEventType.Scroll
                ) WinChrome.dragHere()
            }
        }
    }

// --- resize from the edges ------------------------------------------------

@Composable
fun FrameWindowScope.ResizeEdges() {
    val w = window
    val edge = 5.dp
    val corner = 10.dp
    // The corner handles come after the edge strips, so they are drawn on top where they overlap
    // and receive pointer input there first.
    Box(Modifier.fillMaxSize()) {
        Handle(w, Edge.N, Modifier.align(Alignment.TopCenter).fillMaxWidth().height(edge))
        Handle(w, Edge.S, Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(edge))
        Handle(w, Edge.W, Modifier.align(Alignment.CenterStart).fillMaxHeight().width(edge))
        Handle(w, Edge.E, Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(edge))
        Handle(w, Edge.NW, Modifier.align(Alignment.TopStart).size(corner))
        Handle(w, Edge.NE, Modifier.align(Alignment.TopEnd).size(corner, edge))
        Handle(w, Edge.SW, Modifier.align(Alignment.BottomStart).size(corner))
        Handle(w, Edge.SE, Modifier.align(Alignment.BottomEnd).size(corner))
    }
}

/**
 * Edge supplies the AWT cursor type shown while hovering the handle.
 */
@Composable
private fun Handle(w: Window, edge: Edge, modifier: Modifier) {
    // Resizes the window from the given edge or corner, never below its minimum size.
    Box(
        modifier = modifier
            .pointerHoverIcon(PointerIcon(Cursor(edge.cursor)))
            .pointerInput(edge) {
                var start: Point? = null
                var from: Rectangle? = null
                awaitPointerEventScope {
                    while (true) {
                        val e = awaitPointerEvent()
                        when (e.type) {
                            PointerEventType.Press -> {
                                start = MouseInfo.getPointerInfo().location
                                from = w.bounds
                                // Resizing ends any maximised state, so the caption icon reverts
                                // and the next maximise click maximises instead of restoring.
                                restore = null
                            }
                            PointerEventType.Move -> {
                                val s = start ?: continue
                                val f = from ?: continue
                                if (e.changes.none { it.pressed }) { start = null; continue }
                                val p = MouseInfo.getPointerInfo().location
                                val dx = p.x - s.x
                                val dy = p.y - s.y
                                val min = w.minimumSize

                                var nx = f.x
                                var ny = f.y
                                var nw = f.width
                                var nh = f.height

                                // The east and south sides grow by the pointer delta, clamped at
                                // the window's minimum size, and the origin stays put.
                                if (edge in listOf(Edge.E, Edge.NE, Edge.SE)) nw = maxOf(min.width, f.width + dx)
                                if (edge in listOf(Edge.S, Edge.SE, Edge.SW)) nh = maxOf(min.height, f.height + dy)
                                // On the west and north sides the origin moves so that the
                                // opposite edge stays fixed. For example, starting from x=100 and
                                // width 800 with a minimum width of 400, dragging right by 500
                                // gives nw = max(400, 300) = 400 and nx = 100 + 800 − 400 = 500,
                                // so the right edge stays at 900.
                                if (edge in listOf(Edge.W, Edge.NW, Edge.SW)) {
                                    nw = maxOf(min.width, f.width - dx)
                                    nx = f.x + f.width - nw
                                }
                                if (edge in listOf(Edge.N, Edge.NE, Edge.NW)) {
                                    nh = maxOf(min.height, f.height - dy)
                                    ny = f.y + f.height - nh
                                }
                                // Every move is computed from the bounds captured at the press,
                                // not from the current bounds, so the clamping never drifts.
                                w.setBounds(nx, ny, nw, nh)
                            }
                            PointerEventType.Release -> start = null
                        }
                        // Each change is marked consumed so that handlers beneath which check
                        // consumption ignore resize gestures.
                        e.changes.forEach { it.consume() }
                    }
                }
            },
    )
}
