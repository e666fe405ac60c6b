package au.ixterio.vantage.shell

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import au.ixterio.vantage.data.Businesses

/**
 * Lobby drag-to-reorder, one business at a time.
 *
 * A drag starts on the tile whose measured bounds contain the pointer.
 * While dragging, entering another tile's bounds moves the dragged id
 * to that tile's position in the live order. End and cancel both hand
 * over to [settle].
 */
internal class LobbyDragHandler(
    private val bounds: SnapshotStateMap<String, Rect>,
    private val grid: MutableState<Offset>,
    private val dragging: MutableState<String?>,
    private val live: MutableState<List<String>?>,
    private val grab: MutableState<Offset>,
    private val origin: MutableState<Offset>,
    private val pointer: MutableState<Offset>,
    private val settle: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Tile bounds share a space with grid plus the touch point. pointer is kept relative to
        // origin, so origin is added back before hit-testing.
        detectDragGestures(
            onDragStart = { at ->
                val root = grid.value + at
                val hit = bounds.entries
                    .firstOrNull { (_, r) -> root in r } ?: return@detectDragGestures
                dragging.value = hit.key
                // Start from the current business list order.
                live.value = Businesses.all.map { it.id }
                grab.value = root - hit.value.topLeft
                pointer.value = root - origin.value
            },
            onDragEnd = { settle() },
            onDragCancel = { settle() },
            onDrag = { change, drag ->
                val me = dragging.value ?: return@detectDragGestures
                change.consume()
                pointer.value = pointer.value + drag
                val over = pointer.value + origin.value   // where the finger is
                val hover = bounds.entries
                    .firstOrNull { (id, r) -> id != me && over in r }?.key
                val order = live.value
                if (hover != null && order != null) {
                    val from = order.indexOf(me)
                    val to = order.indexOf(hover)
                    // indexOf gives -1 for an id absent from the live order, such as a measured
                    // tile not in Businesses.all. That hover is then ignored.
                    if (from in 0..order.lastIndex && to in 0..order.lastIndex) {
                        // A copy is reassigned rather than mutated, so readers of live see the new
                        // order.
                        live.value = order.toMutableList().apply {
                            // Inserting at the hovered tile's old index puts the dragged id there:
                            // [a,b,c] with a over c gives [b,c,a], and c over a gives [c,a,b].
                            add(to, removeAt(from))
                        }
                    }
                }
            },
        )
    }
}
