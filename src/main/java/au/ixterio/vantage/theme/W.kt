package au.ixterio.vantage.theme

/**
 * Declared from lightest to heaviest, so reordering changes what each ordinal means.
 */
enum class W { Regular, Medium, Semibold, Bold, Black }
