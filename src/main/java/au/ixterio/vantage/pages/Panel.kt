/*
 * Names which action panel is open; each variant carries the id of the item it acts on.
 */
package au.ixterio.vantage.pages

internal sealed class Panel {
    data class Refund(val id: String) : Panel()
    data class Fix(val id: String) : Panel()
    data class Pause(val id: String) : Panel()
    data class Cancel(val id: String) : Panel()
    data class Evidence(val id: String) : Panel()
}
