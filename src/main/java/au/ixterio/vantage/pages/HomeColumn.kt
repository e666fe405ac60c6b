/*
 * Three column choices, each with the title text shown for it.
 */
package au.ixterio.vantage.pages

enum class HomeColumn(val title: String) {
    Top("Across the top"), Left("Left column"), Right("Right column")
}
