/*
 * Mutable holder for an optional amount, a status and an optional instant.
 */
package au.ixterio.vantage.pages

import java.time.Instant

class Q(
    var amount: Double?,
    var status: String,
    var date: Instant?,
)
