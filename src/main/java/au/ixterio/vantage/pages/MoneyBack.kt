package au.ixterio.vantage.pages

/**
 * Back handling for the money pages. [go] returns true when the press was answered.
 */
object MoneyBack {
    /**
     * When this is null, go answers false and the press stays unhandled.
     */
    var back: (() -> Boolean)? = null

    fun go(): Boolean = back?.invoke() ?: false
}
