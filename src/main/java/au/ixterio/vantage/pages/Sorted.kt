package au.ixterio.vantage.pages

import androidx.compose.runtime.internal.StabilityInferred

/** A search's text, how it was read, and the records it lists. */
@StabilityInferred(parameters = 0)
class Sorted(val text: String, val read: SearchRead, val list: List<SRecord>)
