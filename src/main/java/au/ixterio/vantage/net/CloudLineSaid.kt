package au.ixterio.vantage.net

/** What somebody said on the line. Who, what, and when. */
class CloudLineSaid(
    val who: String,
    val said: String,
    val sec: Double?,
)
