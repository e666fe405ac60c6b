package au.ixterio.vantage.pages

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consume every pointer event in the initial pass, so nothing below receives it. */
internal val ConsumePointerEvents = PointerInputEventHandler {
    awaitPointerEventScope {
        // The initial pass reaches this node before its children, so consuming here stops them
        // acting.
        while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
    }
}
