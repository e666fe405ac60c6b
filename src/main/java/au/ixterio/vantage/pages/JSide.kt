/*
 * Immutable record of a nullable kind, a title, detail and value, and a warn flag.
 */
package au.ixterio.vantage.pages

internal class JSide(
    val kind: String?,
    val title: String,
    val detail: String,
    val value: String,
    val warn: Boolean,
)
