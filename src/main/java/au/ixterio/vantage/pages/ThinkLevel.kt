package au.ixterio.vantage.pages

/** How much thinking to ask for before an answer. */
enum class ThinkLevel(val key: String, val title: String, val detail: String)
{
    /**
     * of takes the first level whose key matches, so keys must stay distinct.
     */
    Normal("normal", "Normal", "Answers quickly. Right for most things."),
    Harder("harder", "Think harder", "Takes longer and works it through first."),
    Hardest("hardest", "Think hardest", "For big or tricky questions. The slowest."),
    ;

    /** Normal sends no tag; the other levels send their key. */
    val tag: String? get() = if (this == Normal) null else key

    /**
     * Key matching is case-sensitive; any other spelling gives Normal.
     */
    companion object
    {
        /** Normal for a missing or unknown key. */
        fun of(key: String?): ThinkLevel = entries.firstOrNull { it.key == key } ?: Normal
    }
}
