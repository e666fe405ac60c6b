package au.ixterio.vantage.pages

/**
 * Held as a conversation's `last`.
 */
class MsgLast(
    /// When it happened.
    val at: Long,
    val text: String,

    /// Who wrote it.
    val who: String,

    /// The sender's address, when known.
    val from: String? = null,
)
