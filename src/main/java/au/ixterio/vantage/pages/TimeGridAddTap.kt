package au.ixterio.vantage.pages

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDate
import java.time.LocalDateTime

// Tap the empty grid to add: the tap's height picks the half hour the new event starts at.
internal class TimeGridAddTap(private val canAdd: Boolean, private val add: (LocalDateTime) -> Unit, private val d: LocalDate, private val density: Float, private val hour: Float) : PointerInputEventHandler {
        override suspend operator fun PointerInputScope.invoke() {
                    detectTapGestures { p ->
                        if (canAdd) {
                            // Pixels become dp, then half hours, truncated and clamped to 0–23:30
                            // so the start stays on day d. With density 2, hour 60 and y 300 you
                            // get 150 dp, so 02:30.
                            val minutes = ((p.y / density / hour * 2).toInt() * 30L).coerceIn(0L, 1410L)
                            add(d.atStartOfDay().plusMinutes(minutes))
                        }
                    }
                }
    }
