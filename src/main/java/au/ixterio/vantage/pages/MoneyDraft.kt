/*
 * Holds a money item's editable fields, built blank through new or prefilled from an Occurrence
 * through editing, which turns the epoch-millisecond due time into a date in the device's zone.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.data.Occurrence

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Editable state of a money item; [editing] seeds it from an existing occurrence. */
class MoneyDraft(
    val itemId: Int? = null,
    var name: String = "",
    var direction: String = "out",
    var amount: String = "",
    var currency: String = "AUD",
    var recurrence: String = "monthly",
    var day: Int = LocalDate.now().dayOfMonth,
    var date: LocalDate = LocalDate.now(),
    var note: String = "",
) {
    companion object {
        /**
         * Incoming items default to a one-off recurrence and everything else to monthly.
         */
        fun new(direction: String) =
            MoneyDraft(direction = direction, recurrence = if (direction == "in") "once" else "monthly")

        fun editing(o: Occurrence): MoneyDraft {
            // With no due timestamp, day and date fall back to today.
            val due = o.dueTs?.let { Instant.ofEpochMilli(it.toLong()).atZone(ZoneId.systemDefault()).toLocalDate() }
                ?: LocalDate.now()
            // The amount prefers amount over amountAud and is rounded, so 12.6 becomes "13".
            return MoneyDraft(
                itemId = o.itemId, name = o.name ?: "", direction = o.direction ?: "out",
                amount = Math.round(o.amount ?: o.amountAud ?: 0.0).toString(), currency = o.currency ?: "AUD",
                recurrence = o.recurrence ?: "once",
                day = due.dayOfMonth,
                date = due,
                note = (o.note ?: "").replace("#ixterio", "").trim(),
            )
        }
    }
}
