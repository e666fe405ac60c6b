package au.ixterio.vantage.pages

object Tables {

    class FreeTime(val at: String, val time: String, val tables: List<String>)

    /**
     * Only id, name and seats are required; joins default to empty, layout fields to null.
     */
    data class Table(
        val id: String,
        val name: String,
        val seats: Int,
        val joins: List<String> = emptyList(),
        val at: Cell? = null,
        val pos: Pos? = null,
        val shape: String? = null,
        val rot: Int? = null,
        val w: Double? = null,
        val h: Double? = null,
    )

    class Times(val times: List<FreeTime>, val minutes: Int?, val deposit: Double?, val why: String?)
}
