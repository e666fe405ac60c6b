package au.ixterio.vantage.pages

/**
 * Card proportions shared by the card layout.
 */
internal object CardCorner {
    /** The card's width-to-height aspect ratio. */
    const val aspect = 1.5857725f
    /** Corner radius as a fraction of the card's size. */
    const val ratio = 0.037149534f
}
