/*
 * Lists skill sources, each with a stored key, a display title and a note.
 */
package au.ixterio.vantage.pages

/** Where a skill comes from. */
enum class SkillSource(val key: String, val title: String, val about: String) {
    Anthropic("anthropic", "Standard", ""), Mac("mac", "My device", ""), ClawHub("clawhub", "Community", "Trusted community skills only."),
}
