/*
 * A pointer handler that requests focus whenever the primary button goes down, without consuming
 * the press, so other handlers still receive it.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isPrimaryPressed

private class FocusOnPress(private val focus: FocusRequester) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke(): Unit = awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press && event.buttons.isPrimaryPressed) {
                // runCatching stops a throwing requestFocus from ending the loop, which otherwise
                // runs until it is cancelled.
                runCatching { focus.requestFocus() }
            }
        }
    }
}
