package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Numeric input (1 to 200 orders at once) with a save button. */
@Composable
private fun LimitField(start: Int?, save: suspend (Int) -> String) {
    // A null start gives an empty field; later changes to start do not reset the text.
    var text by remember { mutableStateOf(start?.toString() ?: "") }
    // Held as State objects rather than delegates so limitFieldGo can update them.
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Only whole numbers in 1..200 count as a valid limit.
    val value = text.trim().toIntOrNull()?.takeIf { it in 1..200 }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(sdp(90f))
                    .height(sdp(36f))
                    .background(Look.paper, RoundedCornerShape(10.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (text.isEmpty()) {
                    // Placeholder only; an empty field still yields no value.
                    T("6", Look.inter(15f, W.Semibold), Look.ink3)
                }
                // Input keeps only digits, cut to three, so "2a50" becomes "250", which then fails
                // the 1..200 check and leaves the value null.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it.filter { c -> c.isDigit() }.take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Look.inter(15f, W.Semibold, tabular = true, color = Look.ink),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        limitFieldGo(value, scope, working, problem, save)
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(Look.accent2),
                )
            }
            T("orders at once", Look.inter(13.5f), Look.ink2)
            // Enabled only with a valid value and no save in flight, so a second tap cannot start
            // another save.
            PillButton(
                if (working.value) "Saving\u2026" else "Save",
                "checkmark",
                value != null && !working.value,
            ) {
                limitFieldGo(value, scope, working, problem, save)
            }
            if (working.value) {
                Spinner()
            }
        }
        // A save error takes precedence over the range hint; the hint shows only for non-empty
        // invalid text such as "0" or "250".
        problem.value?.let {
            T(it, Look.inter(12.5f, W.Medium), Look.bad)
        } ?: run {
            if (text.isNotEmpty() && value == null) {
                T("A whole number from 1 to 200.", Look.inter(12.5f), Look.ink3)
            }
        }
    }
}

/** “10:45 today” / “10:45 tomorrow” / “10:45 Sunday” for a pickup time. */
private fun pickupWords(d: ZonedDateTime, now: Instant): String {
    // d's date is read in its own zone, while today is taken in the system default zone.
    val t = CafeHome.clock(d)
    val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
    val date = d.toLocalDate()
    // Every other date, past ones included, gets the English weekday name, e.g. "10:45 Sunday".
    return when {
        date == today -> "$t today"
        date == today.plusDays(1) -> "$t tomorrow"
        else -> "$t " + d.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH))
    }
}
