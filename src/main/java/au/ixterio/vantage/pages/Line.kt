package au.ixterio.vantage.pages

/**
 * One line of a transcript: [who] said it, what was [said], and [sec], which may be null.
 */
class Line(val who: String, val said: String, val sec: Double?)
