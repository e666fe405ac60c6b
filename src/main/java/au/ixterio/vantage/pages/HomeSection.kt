package au.ixterio.vantage.pages

/** The sections of the dashboard, each placed in a column. */
enum class HomeSection(val column: HomeColumn) {
    /**
     * Declaration order is the default layout and decides where sections missing from a saved
     * order are placed.
     */
    Figures(HomeColumn.Top),
    Needs(HomeColumn.Left),
    Week(HomeColumn.Left),
    Side(HomeColumn.Right),
    Machines(HomeColumn.Right),
    Shipped(HomeColumn.Right);

    /**
     * Saved layouts store this key, so renaming an entry drops its saved position and hidden
     * state.
     */
    val key get() = name.lowercase()

    /**
     * Quoting switches the wording of Week and Side.
     */
    fun title(quoting: Boolean) = when (this) {
        Figures -> "The four figures"
        Needs -> "Needs you"
        Week -> if (quoting) "This week" else "Last 30 days"
        Side -> if (quoting) "Clients" else "Servers"
        Machines -> "Machines"
        Shipped -> "Shipped this week"
    }

    /** One plain line describing what this section shows. */
    fun detail(quoting: Boolean) = when (this) {
        Figures -> if (quoting) "Owed, money in and out this week, time today."
            else "Bills this week, next money in, servers up, time today."
        Needs -> "Late payments, overdue bills, new leads, agents' questions."
        Week -> if (quoting) "Hours and things shipped, day by day." else "Hours and things shipped, per project."
        Side -> if (quoting) "Your clients, what they owe, and whether systems are up."
            else "Each site and service, and which are down."
        Machines -> "Memory, disk, and which machines are down."
        Shipped -> "The last three things you finished this week."
    }

    /** Machines only applies to some businesses; every other section applies to all. */
    fun applies(business: String) = this != Machines || business in listOf("personal", "ixterio")
}
