package au.ixterio.vantage.pages

/// How long the model that wrote a message took, and what it was working through.
class MsgThought(
    val secs: Int,
    val notes: List<String>?,

    // The effort level it ran at, when known. Display only.
    val level: String? = null,
)
