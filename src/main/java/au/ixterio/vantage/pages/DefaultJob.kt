/*
 * Holds four read-only strings: id, label, about and makes.
 */
package au.ixterio.vantage.pages

class DefaultJob(
    val id: String, val label: String, val about: String, val makes: String,
)
