package au.ixterio.vantage.pages

/** One tab, with an optional count and a warning flag. */
class MTab(val id: String, val title: String, val count: Int?, val warn: Boolean = false)
