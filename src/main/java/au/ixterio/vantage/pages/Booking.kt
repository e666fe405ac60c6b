package au.ixterio.vantage.pages

/** A booking: who, when, an optional number and reason, and its status. */
class Booking(
    val id: String,
    val at: Double,
    val name: String,
    val number: String?,
    val reason: String?,
    val status: String,
)
