package au.ixterio.vantage.net

/**
 * A status outside the known three shows as itself, so "pending" shows as "Pending".
 */
class CloudPayLink(
    val url: String?,
    val provider: String?,
    val status: String,
    val sentAt: Long,
    val paidAt: Long,
    val receiptSent: Boolean = false,
) {
    /** Sent, Paid, Didn't send; any other status with its first letter capitalised. */
    val word: String get() = when (status) {
        "paid" -> "Paid"
        "failed" -> "Didn't send"
        "sent" -> "Sent"
        else -> status.replaceFirstChar { it.uppercase() }
    }
}
