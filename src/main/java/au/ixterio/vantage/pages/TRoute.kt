/*
 * Names the pages that can show: object routes carry no data, while class routes carry an id or an
 * optional table string.
 */
package au.ixterio.vantage.pages

/** Which page is showing. */
internal sealed class TRoute {
    object List : TRoute()
    object Day : TRoute()
    class New(val table: String?) : TRoute()
    class WalkIn(val table: String?) : TRoute()
    class TablePage(val id: String) : TRoute()
    class BookingPage(val id: String) : TRoute()
    object Setup : TRoute()
}
