package au.ixterio.vantage.pages

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * An iMessage-style bubble: a rounded rectangle with a tiny curved tail that curls out
 * from the bottom corner when `tail = true`, flat otherwise.
 */
internal class ImBubbleShape(
    val ours: Boolean,  // our blue bubble (tail right) vs theirs (tail left)
    val tail: Boolean,  // draw the tail
    val density: Float, // converts dp to px
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Scales by the constructor's density; the Density argument is not used.
        val d = this.density
        val w = size.width
        val h = size.height
        val tailW = 6 * d // how far the tail sticks out
        // The body gives up tailW on the tail side so the tail stays inside size. With d=3 and
        // w=200, our body spans 0 to 182.
        val x0 = if (ours) 0f else tailW // body left edge
        val x1 = if (ours) w - tailW else w // body right edge
        // Capped at h/2 so short bubbles become pills rather than overlapping corners.
        val r = minOf(17 * d, h / 2) // corner radius

        val body = Path().apply {
            addRoundRect(RoundRect(x0, 0f, x1, h, CornerRadius(r, r)))
        }
        if (!tail) return Outline.Generic(body)

        // iMessage-style scoop — opens out from the bubble's side and hooks down
        fun px(f: Float) = f * d
        val t = Path()
        if (ours) {
            // blue bubble, bottom-right: control point 1 held ON the flat body edge so the
            // scoop's underside drops vertically then sweeps out and curls up (J).
            t.moveTo(x1 - px(1f), h - minOf(px(16f), h * 0.6f))
            t.quadraticTo(x1, h - px(3f), w, h)
            t.quadraticTo(x1 - px(3f), h + px(0.5f), x1 - px(13f), h - px(1f))
        } else {
            // grey bubble, bottom-left: mirror (sweeps out left, curls down-right)
            t.moveTo(x0 + px(1f), h - minOf(px(16f), h * 0.6f))
            t.quadraticTo(x0, h - px(3f), 0f, h)
            t.quadraticTo(x0 + px(3f), h + px(0.5f), x0 + px(13f), h - px(1f))
        }
        t.close()

        // Union merges the tail into the body, giving a single outline.
        val joined = Path().apply { op(body, t, PathOperation.Union) }
        return Outline.Generic(joined)
    }
}
