package au.ixterio.vantage.pages

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** A tile's card look: gradient fills and the text colour printed on them. */
private object RevolutLook {
    /** Dark gradient for physical cards. */
    val charcoal = listOf(Color(0xFF47484B), Color(0xFF313235), Color(0xFF232427))

    /** Blue gradient for the other cards. */
    val blue = listOf(Color(0xFF3C519A), Color(0xFF2E418B), Color(0xFF26357E))

    /** A card's body fill: charcoal for physical cards, blue otherwise. */
    fun fill(physical: Boolean): Brush = if (physical) {
        // Infinite offsets resolve to the drawn size, so the gradient spans the whole card.
        Brush.linearGradient(charcoal, start = Offset.Zero, end = Offset.Infinite)           // top-left → bottom-right
    } else {
        // Infinite x with zero y is the top-right corner of the drawn area.
        Brush.linearGradient(
            blue,
            start = Offset(Float.POSITIVE_INFINITY, 0f),                                     // top-right → bottom-left
            end = Offset(0f, Float.POSITIVE_INFINITY),
        )
    }

    /** Text colour used on the cards. */
    val ink = Color(0xFFF4F4F2)
}
