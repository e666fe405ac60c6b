package au.ixterio.vantage.pages

/** A menu entry. */
class MItem(val title: String, val icon: String? = null, val bad: Boolean = false, val run: (() -> Unit)?)
