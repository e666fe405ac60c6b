package au.ixterio.vantage.pages

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDateTime
import java.time.ZonedDateTime
import kotlin.math.roundToInt

// Press and slide a span to move it; release saves a new start. The span
    // follows the finger live, snapping to 15-minute rows and day columns.
    //
    // Dragging moves the wall-clock time (the start's local date-time), not the instant.
    internal class TimeGridEventDrag(private val col: Float, private val hour: Float, private val move: (BoxCalendar.Event, LocalDateTime) -> Unit, private val e: BoxCalendar.Event, private val a: ZonedDateTime, private val dragState: MutableState<Triple<String, Float, Float>?>, private val density: Float) : PointerInputEventHandler {
        override suspend operator fun PointerInputScope.invoke() {
                    // Offsets in dp, summed over the whole gesture and zeroed at each drag start.
                    var dx = 0f; var dy = 0f
                    detectDragGestures(
                        onDragStart = { dx = 0f; dy = 0f },
                        onDragCancel = { dragState.value = null },
                        onDragEnd = {
                            // The rounding that places the box must place the save, or the
                            // span you see is not the span you get.
                            val dDays = (dx / col).roundToInt().toLong()
                            val dMin = (dy / (hour / 4)).roundToInt().toLong() * 15
                            dragState.value = null
                            if (dDays != 0L || dMin != 0L)
                                move(e, a.toLocalDateTime().plusDays(dDays).plusMinutes(dMin))
                        },
                    ) { change, amt ->
                        change.consume()
                        // Dividing by density puts the finger's pixels in the same dp units as col
                        // and hour.
                        dx += amt.x / density; dy += amt.y / density
                        // The preview snaps like the save. With hour 60, dy 40 is 2.67 quarter
                        // rows and rounds to 3, so it is drawn at 45 dp and saved as +45 minutes.
                        dragState.value = Triple(e.key, (dx / col).roundToInt() * col, (dy / (hour / 4)).roundToInt() * (hour / 4))
                    }
                }
    }
