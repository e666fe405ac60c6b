package au.ixterio.vantage.pages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlin.math.max

val interimLine = """Picking up тАФ is this the funeral director? рЯСЛ My fianc├й and I are actually the ones calling today, organising my grandmother's service For tomorrow."""

@Composable
fun CallScrubber(position: Double, duration: Double, marks: List<Double>, set: (Double) -> Unit, editing: (Boolean) -> Unit) {
  // Starts at 1f so a press before the first layout does not divide by zero.
  val width = remember { mutableStateOf(1f) }
  val held = remember { mutableStateOf(false) }
  val (src, hover) = rememberHover()
  // Clamping to at least 1.0 keeps every position/total division finite when duration is zero or
  // negative.
  val total = max(duration, 1.0)
  val knob by animateFloatAsState(if (held.value) 16f else if (hover) 13f else 11f)
  val ink = Look.ink
  val rule = Look.rule
  val sheet = Look.sheet
  Box(
    Modifier.fillMaxWidth().height(sdp(32f)).onSizeChanged { width.value = it.width.toFloat() }
      .hoverable(src)
      .pointerInput(total) {
        detectTapGestures(onPress = { offset ->
          // a press moves the playhead to the press point and stays in edit mode until release
          held.value = true
          editing(true)
          set((offset.x / width.value).coerceIn(0f, 1f) * total)
          tryAwaitRelease()
          held.value = false
          editing(false)
        })
      }
      .pointerInput(total) {
        detectDragGestures(
          onDragStart = { held.value = true; editing(true) },
          onDragEnd = { held.value = false; editing(false) },
          onDragCancel = { held.value = false; editing(false) },
          onDrag = { change, _ -> set((change.position.x / width.value).coerceIn(0f, 1f) * total) },
        )
      },
  ) {
    Canvas(Modifier.fillMaxSize()) {
      val bar = 4.dp.toPx() * s
      val cy = size.height / 2
      // With position 30, duration 120 and a 400px width, the knob sits at 100px.
      val x = (position / total).coerceIn(0.0, 1.0).toFloat() * size.width
      drawRoundRect(rule, Offset(0f, cy - bar / 2), Size(size.width, bar), CornerRadius(bar / 2))
      // The fill is at least one bar wide so its rounded cap still shows at position zero.
      drawRoundRect(ink, Offset(0f, cy - bar / 2), Size(max(x, bar), bar), CornerRadius(bar / 2))
      for (m in marks) {
        val mx = (m / total).coerceAtMost(1.0).toFloat() * size.width
        // A 2dp sheet-coloured notch centred on each mark cuts through the bar.
        drawRect(sheet, Offset(mx - 1.dp.toPx() * s, cy - bar / 2), Size(2.dp.toPx() * s, bar))
      }
      val r = knob.dp.toPx() * s / 2
      drawCircle(ink, r, Offset(x, cy))
      // The sheet-coloured ring keeps the knob visible over the ink-filled part of the bar.
      drawCircle(sheet, r, Offset(x, cy), style = Stroke(2.dp.toPx() * s))
    }
    if (held.value) {                                                    // tooltip tracks the knob, not the finger
      val knobX = (position / total).toFloat() * width.value
      // Converts the knob's pixel position to dp and shifts it left by 20*s to sit over the knob.
      // With knobX 300px, density 2 and s 1, this gives 130dp.
      val tipX = (knobX / LocalDensity.current.density - 20 * s).coerceIn(0f, width.value)
      Box(Modifier.offset(x = tipX.dp, y = (-18f * s).dp)
          .background(Look.ink, RoundedCornerShape(50))
          .padding(horizontal = sdp(6f), vertical = sdp(3f))) {
        T(Phone.clock(position), Look.inter(11.5f, W.Semibold, tabular = true), Look.sheet)
      }
    }
  }
}
