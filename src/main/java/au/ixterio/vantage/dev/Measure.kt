package au.ixterio.vantage.dev

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

import au.ixterio.vantage.theme.inter

// Lays out the text in Inter at the given size (density 1, left-to-right) and
// returns the right edge of its first line.
fun measure(text: String, size: Float): Float {
  // Density 1 makes one sp one pixel, so the result is in the same units as size.
  val tm = TextMeasurer(
    defaultFontFamilyResolver = createFontFamilyResolver(),
    defaultDensity = Density(1f),
    defaultLayoutDirection = LayoutDirection.Ltr,
  )
  val r = tm.measure(
    text = AnnotatedString(text),
    style = TextStyle(fontFamily = inter, fontSize = size.sp),
    // Wide enough that the text does not wrap.
    constraints = Constraints(maxWidth = 100000),
  )
  val inkWidth = r.multiParagraph.width.coerceAtMost(r.size.width.toFloat())
  return r.getLineRight(0)
}
