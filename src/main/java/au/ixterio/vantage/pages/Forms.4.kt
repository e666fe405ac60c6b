/*
 * Shows a single form that edits a draft money item, either income or a bill, and sends it to
 * Portal as a JSON object. Each field is seeded once from the MoneyDraft into remembered Compose
 * state, and the inputs write straight back to that state. Saving checks the amount and name, then
 * launches a coroutine that adds or updates the item, broadcasts a notice through MoneyNotice and
 * calls done. Existing items also get a secondary action that deletes the item in the same way.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The form for adding a money item or changing an existing one.
@Composable
fun MoneyItemForm(start: MoneyDraft, b: Business, done: () -> Unit) {
    // These are remembered without keys, so they are read from start only on first composition;
    // later recompositions keep the user's edits.
    var name by remember { mutableStateOf(start.name) }
    var direction by remember { mutableStateOf(start.direction) }
    var amount by remember { mutableStateOf(start.amount) }
    var currency by remember { mutableStateOf(start.currency) }
    var recurrence by remember { mutableStateOf(start.recurrence) }
    var day by remember { mutableStateOf(start.day) }
    var date by remember { mutableStateOf(start.date) }
    var note by remember { mutableStateOf(start.note) }
    // Holds the message FormPage shows; null means no problem.
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A draft without an itemId is new; this picks the add path, the titles and whether the delete
    // action exists.
    val isNew = start.itemId == null

    fun save() {
        val kept = amount.trim()
        val hasDecimal = kept.contains(".")
        // True only when exactly two characters follow the first dot, e.g. "12.50" gives length 5
        // minus index 2 = 3.
        val looksLikeCents = hasDecimal && (kept.length - kept.indexOf(".")) == 3
        val n = kept.toDoubleOrNull()
        // Zero, negative or unparseable amounts stop here before the name is checked, so only one
        // problem shows at a time.
        if (n == null || n <= 0.0) {
            problem = "That amount doesn't read quite right."
            return
        }
        if (name.isBlank()) {
            problem = "Give it a name so you'll know what it is in a month's time."
            return
        }
        // Clears the old message and marks the form busy before the request starts.
        problem = null; busy = true
        scope.launch {
            try {
                val body = buildJsonObject {
                    put("name", name.trim())
                    put("direction", direction)
                    // With two decimals the digits are joined, so "12.50" becomes 1250.0;
                    // otherwise the number is scaled, so "12.5" gives 12.5 * 100 = 1250.0.
                    put("amount_cents", if (looksLikeCents) kept.replace(".", "").toDouble() else n * 100)
                    put("currency", currency)
                    put("recurrence", recurrence)
                    // Both day_of_month and anchor_date are sent whatever the recurrence, even
                    // though only one of them has a picker on screen.
                    put("day_of_month", day)
                    put("anchor_date", date.toString())
                    // The category follows the direction alone: "out" is filed as bills and
                    // anything else as income.
                    put("categoryId", if (direction == "out") "bills" else "income")
                    put("vendor", name.trim())
                    put("note", note.trim())
                }
                // Checks start.itemId rather than isNew, so the later !! only runs when the id is
                // present.
                if (start.itemId == null) {
                    Portal.addMoneyItem(b.id, body)
                    MoneyNotice.broadcast("Added")
                } else {
                    Portal.updateMoneyItem(start.itemId!!, body)
                    MoneyNotice.broadcast("Changes saved")
                }
                // Reached only after the Portal call and the broadcast succeed; busy is reset only
                // in the failure branch.
                done()
            } catch (e: Exception) {
                // Resetting busy lets the user press the primary button again after a failure.
                busy = false
                problem = "Couldn't save just now \u2014 the change would run from here on."
            }
        }
    }

    // For new items the title follows direction, so toggling the pill below changes it.
    FormPage(
        title = if (isNew) (if (direction == "in") "Money coming in" else "A new bill") else "Change it",
        subtitle = if (isNew) "" else "Changes every future one too.",
        primary = if (isNew) "Add it" else "Save changes",
        problem = problem, busy = busy,
        onPrimary = ::save,
        onBack = done,
        secondary = start.itemId?.let { id ->
            "Stop it" to {
                // This action is built only for existing items, because the id comes from
                // start.itemId?.let.
                scope.launch {
                    try {
                        Portal.deleteMoneyItem(id)
                        MoneyNotice.broadcast("Stopped")
                        done()
                    } catch (e: Exception) {
                        // A failed delete only sets the message; the form stays open and busy is
                        // left unchanged.
                        problem = "Couldn't stop it just now."
                    }
                }
            }
        },
    ) {
        // The chosen value is stored as "in" or "out", while the labels are only for display.
        PillChoice("Which way", listOf("Money coming in" to "in", "A bill going out" to "out"), direction) {
            direction = it
        }
        LabelledField("What it is",
            if (direction == "in") "Who is paying, and for what" else "Belong, Claude Max, the domain\u2026", name) { name = it }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            LabelledField("Amount", "0", amount, { amount = it }, Modifier.width(140.dp))
            PillChoice("In", listOf("AUD" to "AUD", "USD" to "USD", "IDR" to "IDR"), currency, { currency = it })
        }
        PillChoice(
            "How often",
            listOf("Once" to "once", "Every month" to "monthly", "Every year" to "yearly"),
            recurrence
        ) { recurrence = it }
        // The day picker is shown only for monthly items.
        if (recurrence == "monthly") {
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Eyebrow("On which day of the month")
                Row(
                    modifier = Modifier
                        .background(Look.sunk, RoundedCornerShape(8.dp)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(sdp(26f), sdp(30f))
                        .press { day = (day - 1).coerceIn(1, 31) },
                        contentAlignment = Alignment.Center) {
                        SF("minus", 10.5f * s, Look.ink)
                    }
                    T(day.toString(),
                        Look.inter(15f, W.Bold, tabular = true),
                        Look.ink,
                        Modifier.widthIn(min = sdp(22f)))
                    // Pressing plus at 31 computes 32 and is clamped back to 31.
                    Box(modifier = Modifier.size(sdp(26f), sdp(30f))
                        .press { day = (day + 1).coerceIn(1, 31) },
                        contentAlignment = Alignment.Center) {
                        SF("plus", 10.5f * s, Look.ink)
                    }
                }
            }
        } else {
            // Once or every year: pick a date.
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Formats with a fixed English locale, so the weekday and month names do not
                // follow the device language.
                Eyebrow("When \u00b7 ${date.format(
                    java.time.format.DateTimeFormatter
                        .ofPattern("EEE d MMMM yyyy", java.util.Locale.ENGLISH)
                )}")
                // Picking a day replaces date, which is sent as anchor_date on save.
                MonthCalendar(date, pickable = true) { date = it }
            }
        }
        // The note is optional and is trimmed when it is saved.
        LabelledField("Note", "Optional", note, { note = it })
    }
}
