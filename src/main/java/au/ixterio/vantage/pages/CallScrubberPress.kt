package au.ixterio.vantage.pages

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Seek to the pressed point and keep the scrubber held until release.
suspend fun PressGestureScope.callScrubberPress(offset: Offset, onEditing: (Boolean) -> Unit, setPosition: (Double) -> Unit, total: Double, held: MutableState<Boolean>, width: MutableState<Float>) {
    held.value = true
    onEditing(true)
    // x 50 on a 200-wide bar with total 120 seeks to 30; presses outside clamp to the ends.
    setPosition((offset.x / width.value).coerceIn(0f, 1f) * total)
    tryAwaitRelease()
    held.value = false
    onEditing(false)
}
