package au.ixterio.vantage.net

/**
 * The line and what it is up to. [status] is "none" unless told otherwise; [problem] names what
 * broke, when something did.
 */
data class CloudLine(
    val status: String = "none",
    val number: String? = null,
    val problem: String? = null,
)
