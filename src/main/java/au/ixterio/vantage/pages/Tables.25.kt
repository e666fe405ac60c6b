package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.JsonObject

/**
 * Who made a change, in words. Known actors get a fixed name, anything else shows the
 * part after the last ':'.
 */
private fun whoWords(w: String?): String = when (w) {
    // "a:b:c" gives "c". A value without ':' is shown whole.
    null -> ""
    "vee" -> "Vee"
    "timer" -> "On its own"
    "payments" -> "Payment"
    else -> w.split(":").last()
}

/** Card for moving a booking to another day and time. */
@Composable
private fun MoveBooking(bk: Tables.Booking, done: () -> Unit) {
    val day = remember { mutableStateOf(Tables.start(bk)) }
    val times = remember { mutableStateOf<Tables.Times?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reload the free times whenever the chosen day changes.
    LaunchedEffect(Tables.ymd(day.value)) {
        // Clears the previous day's times so they don't show while loading.
        times.value = null
        Tables.times(bk.size, day.value)
            .onSuccess { times.value = it }
            .onFailure { problem.value = it.message }
    }

    BCard(18f) {
        moveBookingContent(scope, bk, done, day, times, saving, problem)
    }
}

/** A label and its value in one row. */
@Composable
private fun BFact(k: String, v: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(sdp(14f))) {
        T(k, Look.inter(13f, W.Medium), Look.ink3, Modifier.width(sdp(130f)))
        T(v, Look.inter(14.5f), Look.ink)
    }
}

/** Describes a booking history event in words. */
private fun historyWords(e: Tables.Event): String {
    // A missing after-state counts as empty, so such an event reads "Changed".
    val a = e.after ?: JsonObject(emptyMap())
    val status = a.str("status")
    // A status together with a name marks the booking's creation. It is checked before the plain
    // status case, which would otherwise catch it.
    if (status != null && a["name"] != null) return "Booked (${Tables.statusWords(status).first.lowercase()})"
    if (a["movedFrom"] != null) {
        // If "at" is absent or won't parse, this falls through to the later checks instead of
        // returning.
        a.str("at")?.let(Tables::date)?.let { return "Moved to ${Tables.dayWords(it)} ${Tables.clock(it)}" }
    }
    if (status != null) return Tables.statusWords(status).first
    if (a["deposit"] != null) return "Deposit link sent"
    return "Changed"
}
