package au.ixterio.vantage.data

/**
 * A billing occurrence. The note is free text. Times are unix seconds.
 */
data class Occurrence(
    val id: Int,
    val name: String?,
    val direction: String?,
    val status: String?,
    val amountAud: Double?,
    val dueTs: Double?,
    val clientName: String?,
    val recurrence: String?,
    val note: String?,
    val itemId: Int? = null,
    val amount: Double? = null,
    val currency: String? = null,
)
