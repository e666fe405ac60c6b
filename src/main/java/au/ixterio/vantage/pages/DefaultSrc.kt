/*
 * Holds a kind, name, ok flag and list of strings, read-only.
 */
package au.ixterio.vantage.pages

class DefaultSrc(
    val kind: String, val name: String, val ok: Boolean, val can: List<String>,
)
