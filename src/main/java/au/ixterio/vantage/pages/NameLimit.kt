package au.ixterio.vantage.pages

/** Character limits for names. */
object NameLimit {
    /** Limit for an agent's name. */
    const val agent = 20

    /** Limit for a group's name. */
    const val group = 24
    /**
     * Limit for a topic's name; capped cuts longer text down to this many characters.
     */
    const val topic = 30

    /** [text] with no more than [limit] characters. */
    fun capped(text: String, limit: Int): String =
        if (text.length > limit) text.take(limit) else text
}
