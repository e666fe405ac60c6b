package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Checks stop at the first problem, amount before name.
 */
private fun moneyItemFormSave(
    b: Business,
    scope: CoroutineScope,
    amount: MutableState<String>,
    problem: MutableState<String?>,
    name: MutableState<String>,
    note: MutableState<String>,
    direction: MutableState<String>,
    currency: MutableState<String>,
    recurrence: MutableState<String>,
    day: MutableState<Int>,
    date: MutableState<LocalDate>,
    busy: MutableState<Boolean>,
    start: MoneyDraft,
    done: () -> Unit,
) {
    // Commas and dollar signs are stripped first, so "$1,250.50" parses as 1250.5; any other
    // symbol makes the amount invalid.
    val a = amount.value.replace(",", "").replace("$", "").toDoubleOrNull()
    if (a == null || a <= 0) { problem.value = "The amount needs to be a number above zero."; return }
    if (name.value.isBlank()) { problem.value = "Give it a name."; return }
    // The note is tagged with the business, unless it is the personal one.
    val n = listOf(note.value.trim(),
        if (b.id == "personal") "" else "#" + b.id).filter { it.isNotEmpty() }.joinToString(" ")
    val body = buildJsonObject {
        put("name", name.value.trim())
        put("direction", direction.value)
        put("amount", a)
        put("currency", currency.value)
        put("recurrence", recurrence.value)
        put("note", n)
        // Monthly items fall on a day of the month, anything else on a date (noon, local time).
        if (recurrence.value == "monthly") put("due_day", day.value)
        else put("due_date", date.value.atTime(12, 0)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }
    // Busy is cleared only on failure, so on success it stays set until done() runs.
    busy.value = true; problem.value = null
    scope.launch {
        runCatching {
            // An existing item is updated at its own path, a new one is created.
            val s = start.itemId?.let { "api/money/items/$it" } ?: "api/money/items"
            // The reload runs only after the post succeeds, and done() only after the reload; a
            // failed reload is reported as a failed save.
            Pulse.post(s, body); Pulse.load(); done()
        }.onFailure { problem.value = "Pulse would not save it: ${it.message}"; busy.value = false }
    }
}

private fun Modifier.alpha2(a: Float): Modifier = this.alpha(a)
