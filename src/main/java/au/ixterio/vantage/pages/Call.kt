/*
 * Holds one phone call and works out its list labels: who called, which direction, and what they
 * wanted.
 */
package au.ixterio.vantage.pages

class Call(
    val id: String, val at: Double, val from: String?, val callerName: String?,
    val seconds: Double?, val title: String?, val summary: String?,
    val transferred: Boolean, val handled: Boolean, val ended: Boolean,
    val messages: List<PhoneMessage>, val bookings: List<Booking>, val needs: Boolean,
    val direction: String?,
    val reason: String?,
    val transcript: List<Line>?,
) {
    val outgoing get() = direction == "out"
    /**
     * Uses the caller's name first, then the spoken form of the number, then a fixed label.
     */
    val who get() = callerName ?: from?.let { spoken(it) } ?: "Unknown caller"
    /** The one thing you need from the list — what happened, never just a name. */
    val wanted get() = when {
        // The order sets the priority: a requested booking beats messages, then transfer, then
        // direction.
        bookings.any { it.status == "requested" } -> "Wants a booking"
        messages.isNotEmpty() -> if (messages[0].urgent) "Urgent message" else "Left a message"
        transferred -> "Put through to you"
        outgoing -> if (ended) "You called" else "Calling now"
        else -> if (ended) "Called" else "On the phone now"
    }
}
