package au.ixterio.vantage.pages

/**
 * Each grip sets one or two flags, never two opposite edges together.
 */
internal enum class Grip(val l: Boolean, val t: Boolean, val r: Boolean, val b: Boolean) {
    // The four edges.
    Left(true, false, false, false), Top(false, true, false, false),
    Right(false, false, true, false), Bottom(false, false, false, true),

    // The four corners.
    TopLeft(true, true, false, false), TopRight(false, true, true, false),
    BottomLeft(true, false, false, true), BottomRight(false, false, true, true);

    // Where this grip sits on the rectangle, as a share of its width and height.
    val fx: Float get() = if (l) 0f else if (r) 1f else 0.5f
    val fy: Float get() = if (t) 0f else if (b) 1f else 0.5f

    // A corner grip touches a side and the top or bottom; an across grip only the left or right side.
    val corner: Boolean get() = (l || r) && (t || b)
    val across: Boolean get() = (l || r) && !t && !b
}
