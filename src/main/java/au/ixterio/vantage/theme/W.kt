package au.ixterio.vantage.theme

/**
 * Declared from lightest to heaviest, so reordering changes what each ordinal means.
 */
enum class W {
    Regular, Medium, Semibold, Bold, Black;

    /** The weights under the names some pages spell them with. */
    companion object {
        val Heavy: W get() = Black
    }
}
