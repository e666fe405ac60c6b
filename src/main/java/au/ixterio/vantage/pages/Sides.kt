package au.ixterio.vantage.pages

/** A value for each of the four edges. */
internal data class Sides(val left: Double = 0.0, val top: Double = 0.0, val right: Double = 0.0, val bottom: Double = 0.0)
