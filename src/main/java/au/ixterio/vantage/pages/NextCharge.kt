package au.ixterio.vantage.pages

import java.time.ZonedDateTime

/** An upcoming charge: when it lands, who takes it, and how much. */
internal class NextCharge(
    val at: ZonedDateTime,
    val merchant: String,
    val amount: Double,
    val currency: String?,
)
