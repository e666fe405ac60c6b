package au.ixterio.vantage.pages

/** The calendar's views: Day, Week, Month. */
enum class CalMode(val title: String) { Day("Day"), Week("Week"), Month("Month") }
