package au.ixterio.vantage.pages

/** A reply signature: who, how many, and the oldest entry. */
internal class ReplySeen(val address: String?, val count: Int, val oldest: String?)
