package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import kotlin.math.max

// Draws one feature box: its fill, border, and the upper-cased label, rotated when tall.
@Composable
private fun FeatureBox(f: Tables.Feature, unit: Float, chosen: Boolean) {
    // A feature counts as tall only when its height exceeds 1.6 times its width. For example, w=2
    // and h=4 gives 4 > 3.2, so it is tall.
    val tall = f.h > f.w * 1.6
    // An empty label falls back to the default words for the kind.
    val words = (f.label.ifEmpty { Tables.featureWords(f.kind) }).uppercase()
    val good = Look.good
    Box(
        Modifier
            .fillMaxSize()
            .then(
                when (f.kind) {
                    "entrance" -> Modifier
                        .background(good.copy(alpha = 0.16f), RoundedCornerShape(4.dp))
                        .drawBehind(
                            remember(good) {
                                // Dashed outline around the entrance
                                val drawDashedOutline: DrawScope.() -> Unit = {
                                    drawRoundRect(
                                        color = good.copy(alpha = 0.6f),
                                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                                        style = Stroke(
                                            width = 1.5.dp.toPx(),
                                            pathEffect = PathEffect.dashPathEffect(
                                                floatArrayOf(5.dp.toPx(), 4.dp.toPx())
                                            ),
                                        ),
                                    )
                                }
                                // The lambda is kept by remember keyed on good, so drawBehind gets
                                // the same instance until that colour changes.
                                drawDashedOutline
                            }
                        )
                    "window" -> Modifier.background(Look.accent2.copy(alpha = 0.28f), RoundedCornerShape(3.dp))
                    "wall" -> Modifier.background(Look.ink2.copy(alpha = 0.7f), RoundedCornerShape(2.dp))
                    "label" -> Modifier
                    else -> Modifier
                        .background(Look.rule, RoundedCornerShape((unit * 0.25f).dp))
                        .border(1.dp, Look.rule2, RoundedCornerShape((unit * 0.25f).dp))
                }
            )
            .then(if (chosen) Modifier.border(2.5.dp, Look.accent, RoundedCornerShape(4.dp)) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Walls never show text.
        if (f.kind != "wall") {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val textColor = when (f.kind) {
                    "entrance" -> Look.good
                    "window" -> Look.accent2
                    else -> Look.ink3
                }
                // The font size follows the unit but stays between 8.5 and 12. For example, a unit
                // of 20 gives 6, which is raised to 8.5; 35 gives 10.5; 50 gives 15, which is
                // capped at 12.
                val style = Look.inter(
                    max(8.5f, unit * 0.30f).coerceAtMost(12f),
                    W.Bold,
                    letterSpacingEm = 1.2f
                )
                if (tall) {
                    // The width and height are swapped, and requiredSize ignores the parent's
                    // limits, so after the -90° turn the label runs along the feature's long side
                    // instead of being squeezed to its width.
                    Box(
                        Modifier
                            .requiredSize(maxHeight, maxWidth)
                            .rotate(-90f),
                        contentAlignment = Alignment.Center,
                    ) { T(words, style, textColor, maxLines = 1, softWrap = false) }
                } else {
                    T(words, style, textColor, maxLines = 1, softWrap = false)
                }
            }
        }
    }
}
