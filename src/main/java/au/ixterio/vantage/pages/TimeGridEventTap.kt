/*
 * Pointer handler bound to one event: each tap passes that event to the open callback, and double
 * taps and long presses get no handling of their own.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tap opens the event.
internal class TimeGridEventTap(private val open: (BoxCalendar.Event) -> Unit, private val e: BoxCalendar.Event) : PointerInputEventHandler {
        override suspend operator fun PointerInputScope.invoke() {
                    detectTapGestures { open(e) }
                }
    }
