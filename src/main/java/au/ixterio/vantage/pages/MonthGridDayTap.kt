/*
 * Pointer handler for one month-grid day, fixed when it is built: a double tap passes that day to
 * pickDay, and single taps do nothing.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDate

// Double-tapping a day number picks that day.
internal class MonthGridDayTap(private val pickDay: (LocalDate) -> Unit, private val d: LocalDate) : PointerInputEventHandler {
        override suspend operator fun PointerInputScope.invoke() {
                    detectTapGestures(onDoubleTap = { pickDay(d) })
                }
    }
