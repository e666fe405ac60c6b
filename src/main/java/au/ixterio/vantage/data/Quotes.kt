/*
 * Fetches the evaluator's owing ledger, parses its rows and totals into an Owing, and keeps it in
 * Compose state so readers of owing see each replacement. loadOwing writes only after the whole
 * response parses; setOwing replaces or clears the value directly.
 */
package au.ixterio.vantage.data

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject

/**
 * The owing ledger, cached in compose state.
 * Fail-soft: a fetch failure keeps the last-good value.
 */
object Quotes {
    /**
     * Compose state read through owing; null until a load succeeds or setOwing is called.
     */
    private var owingState = mutableStateOf<Owing?>(null)
    val owing: Owing? get() = owingState.value

    fun setOwing(o: Owing?) { owingState.value = o }

    /** GET the evaluator's owing ledger. Fail-soft. */
    suspend fun loadOwing() {
        runCatching {
            val j = Http.json(
                "GET",
                Http.join(Addresses.evaluator, "api/owing"),
                headers = mapOf("X-Pulse-Actor" to "Sam (Vantage)"),
            ).obj
            // A non-object row fails the cast, so runCatching drops the whole update and the
            // previous ledger stays.
            val rows = j.list("rows").map { el ->
                val r = el as JsonObject
                OwingRow(
                    id = r.str("id") ?: "",
                    who = r.str("who") ?: "",
                    amount = r.dbl("amount") ?: 0.0,
                    raisedDaysAgo = r.int_("raisedDaysAgo") ?: 0,
                    dueInDays = r.int_("dueInDays"),
                    overdue = r.bool("overdue") ?: false,
                    instalment = r.str("instalment"),
                    hosted = r.str("hosted"),
                    dashboard = r.str("dashboard"),
                )
            }
            // The response field overdue feeds overdueTotal; absent totals become 0.0.
            setOwing(
                Owing(
                    rows = rows,
                    total = j.dbl("total") ?: 0.0,
                    overdueTotal = j.dbl("overdue") ?: 0.0,
                )
            )
        }
    }
}
