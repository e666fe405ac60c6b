package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope

// Body of the card that lets the user move a booking to another day and time.
@Composable
private fun ColumnScope.moveBookingContent(scope: CoroutineScope, booking: Tables.Booking, done: () -> Unit,
                                          day: MutableState<ZonedDateTime>, times: MutableState<Tables.Times>,
                                          saving: MutableState<Boolean>, problem: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(12f)), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Label("Move to")
            // Both step lambdas are remembered once but read the day only when tapped, so each
            // step moves one day from the current value, not from the day shown at first
            // composition.
            TStepper(Tables.dayWords(readDay(day)),
                remember { { writeDay(day, readDay(day).minusDays(1)) } },
                remember { { writeDay(day, readDay(day).plusDays(1)) } })
        }
        val times_ = readTimes(times)
        TimeChips(times_, null,
            remember(scope, booking, done) { { t: Tables.FreeTime -> pickTime(scope, saving, booking, done, problem, t) } })
        // Error text shows only when readProblem returns a value.
        readProblem(problem)?.let { T(it, Look.inter(12.5f, W.Medium), Look.bad) }
        if (readSaving(saving)) Spinner()
    }
}
