package au.ixterio.vantage.ui

/** One option of a segmented control. */
class Segment(val title: String, val on: Boolean, val pick: () -> Unit)
