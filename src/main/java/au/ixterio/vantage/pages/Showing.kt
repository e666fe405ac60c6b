package au.ixterio.vantage.pages

/** The time span being shown. */
enum class Showing {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    Quarter, Half, Year,
}
