package au.ixterio.vantage.pages

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer change in the final pass so nothing else reacts to it.
private object BlockAll : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() {
		awaitPointerEventScope {
			// Never exits on its own; it ends only when the pointer input coroutine is cancelled.
			while (true) {
				// The Final pass comes after the Initial and Main passes for each event.
				awaitPointerEvent(PointerEventPass.Final).changes.forEach {
					if (!it.isConsumed) it.consume()
				}
			}
		}
	}
}
