package au.ixterio.vantage.data

/** One open question tied to a conversation. */
data class Ask(
    val room: String,
    val agentId: String,
    val agent: String,
    val topic: String?,
    val question: String,
    val ts: Double,
)
