/*
 * Closed set of screen states, where Detail and Receipt carry an id and the other four carry
 * nothing.
 */
package au.ixterio.vantage.pages

internal sealed class Screen {
    data object PayNow : Screen()
    data object NewInvoice : Screen()
    data object NewLink : Screen()
    data object NewCode : Screen()
    data class Detail(val id: String) : Screen()
    data class Receipt(val id: String) : Screen()
}
