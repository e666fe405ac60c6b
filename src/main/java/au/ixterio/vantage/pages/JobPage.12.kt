package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times

/**
 * Lays [cells] out in rows of equally wide columns. The column count is the first entry of
 * [counts] that is not more than the number of cells and fits the available width; 1 otherwise.
 * Short rows are padded with empty space so their cells keep the same width.
 */
@Composable
private fun EqualGridContent(
    counts: List<Int>,
    rowSpacing: Dp,
    cells: List<@Composable () -> Unit>,
    minWidth: Dp,
    spacing: Dp,
    boxWithConstraints: BoxWithConstraintsScope,
) {
    val width = boxWithConstraints.maxWidth
    // Needed width is columns times minWidth plus the gaps between them. With minWidth 100dp,
    // spacing 8dp and counts [3, 2], 300dp rejects 3 (316dp) and takes 2 (208dp). Counts above the
    // cell count are skipped.
    val columnCount = counts
        .firstOrNull { columns ->
            columns <= maxOf(cells.size, 1) && columns * minWidth + (columns - 1) * spacing <= width
        } ?: 1
    Column(verticalArrangement = Arrangement.spacedBy(rowSpacing)) {
        cells.chunked(columnCount).forEach { rowCells ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
                // The row takes its tallest cell's intrinsic height, so fillMaxHeight makes every
                // cell in a row equally tall.
                rowCells.forEach { cell ->
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) { cell() }
                }
                // With 5 cells in 2 columns, the last row gets one spacer, so its cell stays half
                // width.
                repeat(columnCount - rowCells.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
