package au.ixterio.vantage.ui

/** One row of a menu. */
class MenuItem(val title: String, val pick: () -> Unit)
