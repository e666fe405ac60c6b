package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// One labelled row with its date and time chips and the pickers that open beneath them.
@Composable
private fun WhenRow(
    label: String,
    at: LocalDateTime,
    allDay: Boolean,
    opened: String?,
    which: String,
    from: LocalDateTime,
    open: (String?) -> Unit,
    set: (LocalDateTime) -> Unit,
) {
    val loc = Locale("en", "AU")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T(label, Look.inter(13f), Look.ink2, modifier = Modifier.width(46.dp))
            // The year is only shown for dates outside the current year
            val dayTxt = at.format(DateTimeFormatter.ofPattern(if (at.year == LocalDate.now().year) "EEE d MMM" else "EEE d MMM yyyy", loc))
            // Keys carry the which prefix, so one shared opened value tells rows apart and only
            // one picker shows at a time.
            whenRowChip(opened, open, dayTxt, "$which-day")
            // All-day entries get no time chip, so their time picker cannot be opened.
            if (!allDay) whenRowChip(opened, open, BoxCalendar.time(at.toLocalTime()), "$which-time")
        }
        // Picking a day keeps the current time of day, then clears the open key so the picker
        // closes.
        if (opened == "$which-day") DayPick(at.toLocalDate()) { d -> set(d.atTime(at.toLocalTime())); open(null) }
        if (opened == "$which-time") TimePick(at, from, { t -> set(t); open(null) })
    }
}
