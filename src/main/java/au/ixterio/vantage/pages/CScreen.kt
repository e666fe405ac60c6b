package au.ixterio.vantage.pages

// Which card screen is open: one card's own page, or the one for a new card.
sealed class CScreen {
    /**
     * Data class, so a fresh Card(id) equals the open screen with that id.
     */
    data class Card(val id: String) : CScreen()
    data object New : CScreen()
}
