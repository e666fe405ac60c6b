package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import au.ixterio.vantage.ui.s
import kotlin.math.max
import kotlin.math.roundToInt

// Lays out a row of cells whose widths are fitted to the available width;
// a null width marks a flexible column that shares the remaining space.
@Composable
fun MCols(widths: List<Float?>, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val sc = s
    val policy = remember(sc, widths) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                fun px(dp: Float) = dp * sc * density
                // Each fixed width gets 24dp added before scaling, so 100 at scale 1 and density 2
                // gives 248px.
                val wsPx = widths.map { w -> w?.let { px(it + 24f) } }
                val minColPx = px(170f)
                val containerWidth = if (constraints.hasBoundedWidth) constraints.maxWidth.toFloat()
                else wsPx.sumOf { (it ?: minColPx).toDouble() }.toFloat()
                val fixedSum = wsPx.filterNotNull().sum()
                val flexCount = wsPx.count { it == null }
                val flexSpace = containerWidth - fixedSum
                val adjusted: List<Float> = when {
                    flexCount == 0 -> {
                        // With no flexible columns, fixed widths scale to fill the container
                        // exactly, e.g. 200px and 300px in 1000px become 400px and 600px.
                        val scale = if (fixedSum > 0f) containerWidth / fixedSum else 1f
                        wsPx.map { (it ?: 0f) * scale }
                    }
                    flexSpace >= minColPx * flexCount ->
                        wsPx.map { it ?: (flexSpace / flexCount) }
                    else -> {
                        // When flexible columns cannot all get their minimum, each takes the
                        // minimum and fixed columns shrink into what is left; if even the minimums
                        // overflow, fixed columns collapse to zero.
                        val shrinkSpace = max(0f, containerWidth - minColPx * flexCount)
                        // The floor of 1 avoids dividing by zero when there are no fixed columns.
                        val scale = shrinkSpace / max(fixedSum, 1f)
                        wsPx.map { if (it != null) it * scale else minColPx }
                    }
                }
                val colWidthsPx = adjusted.map { it.roundToInt() }
                val placeables = measurables.mapIndexed { i, m ->
                    val w = colWidthsPx.getOrElse(i) { 0 }
                    m.measure(Constraints(minWidth = w, maxWidth = w))
                }
                val height = placeables.maxOfOrNull { it.height } ?: 0
                return layout(containerWidth.roundToInt(), height) {
                    var x = 0
                    placeables.forEachIndexed { i, p ->
                        p.place(x, (height - p.height) / 2)
                        x += colWidthsPx.getOrElse(i) { 0 }
                    }
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}
