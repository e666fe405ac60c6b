package au.ixterio.vantage.theme

/** A surface theme: an accent colour with paper and ink neutrals. */
data class Theme(
    val accent: String,
    val paper: String = "#F4F4F2",
    val ink: String = "#141414",
    val onAccent: String? = null,
    val identity: String? = null,
) {
    /**
     * Presets carry an identity; a theme built from an accent alone leaves it null.
     */
    companion object {
        val house = Theme("#163300", paper = "#E8EBE6", ink = "#161614", identity = "house")
        /** The house theme, as some pages spell it. */
        @get:JvmName("getHouseTheme")
        val House get() = house
        val ixterio = Theme("#161614", paper = "#F3F1EC", ink = "#161614", identity = "ixterio")
    }
}
