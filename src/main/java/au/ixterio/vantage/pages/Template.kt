package au.ixterio.vantage.pages

/** One message template: its name, kind, sender, subject line, body and the fills it uses. */
class Template(
    val id: String,
    val name: String,
    val kind: String,
    val from: String?,
    val subject: String,
    val body: String,
    val fills: List<String> = emptyList(),
)
{
    /**
     * Exact, case-sensitive match; every other kind string counts as not promotional.
     */
    val promotional: Boolean get() = kind == "promotional"
}
