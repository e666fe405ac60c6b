/*
 * Plain holder with read-only properties for calls, waiting count, connection state, queue and
 * live summaries.
 */
package au.ixterio.vantage.pages

class PhoneListing(
    val calls: List<Call>,
    val waiting: Int,
    val connected: Boolean,
    val number: String?,
    val assistant: String?,
    val queue: List<Planned>,
    val live: List<LiveSummary>,
)
