package au.ixterio.vantage.pages

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consume every pointer change in the initial pass so touches don't
// reach the content beneath.
val ClaudeSignInPointerHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Never exits by itself; consuming stops only when this pointer-input coroutine is
        // cancelled.
        while (true) {
            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
        }
    }
}
