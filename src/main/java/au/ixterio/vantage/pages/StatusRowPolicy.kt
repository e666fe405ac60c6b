package au.ixterio.vantage.pages

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Status at its natural width on the left, Name after it, Value right-aligned and at most
// 190.dp wide; the width left over is split between Name and Value.
private val StatusRowPolicy = MeasurePolicy { measurables, constraints ->
    val statusM = measurables[0]; val nameM = measurables[1]; val valueM = measurables[2]
    // Expects at least three children in Status, Name, Value order; any further children are never
    // measured or placed.
    val gap = 10.dp.roundToPx()
    val maxW = 190.dp.roundToPx(); val padH = 10.dp.roundToPx()
    // Status is measured without limits, so it keeps its natural width even when wider than the
    // row.
    val statusP = statusM.measure(Constraints())
    // Three gaps and the padding are reserved: 600 wide with Status at 80 and 10 px gaps leaves
    // 480.
    val remaining = (constraints.maxWidth - statusP.width - 3 * gap - padH).coerceAtLeast(0)
    // If Name's wrapping slack fits within Value's, Name takes up to half first and Value the
    // rest; otherwise Value takes up to half first and Name the rest.
    val nameMin = nameM.minIntrinsicWidth(Int.MAX_VALUE)
    val nameMax = nameM.maxIntrinsicWidth(Int.MAX_VALUE)
    val valueMin = valueM.minIntrinsicWidth(Int.MAX_VALUE)
    val nameW: Int; val valueW: Int
    // With 480 left, Name slack 200 and Value minimum 50 take the else branch: Value 190, Name
    // 290.
    if (nameMax - nameMin <= maxW - valueMin) { nameW = minOf(nameMax, remaining / 2); valueW = minOf(maxW, remaining - nameW) }
    else { valueW = minOf(maxW, remaining / 2); nameW = minOf(nameMax, remaining - valueW) }
    val nameP = nameM.measure(Constraints(maxWidth = nameW.coerceAtLeast(0)))
    val valueP = valueM.measure(Constraints(maxWidth = valueW.coerceAtLeast(0)))
    layout(constraints.maxWidth, maxOf(statusP.height, nameP.height, valueP.height)) {
        statusP.place(0, 0)
        nameP.place(statusP.width + gap, 0)
        valueP.place(constraints.maxWidth - valueP.width, 0)
    }
}
