/*
 * Shows one business's kitchen. A loop polls Kitchen.read every three seconds and writes each
 * answer into remembered state, and the layout below redraws from that state. A good read replaces
 * the kitchen state and bumps stamp, which remounts the order columns. A failure only sets a note,
 * so the last good state stays on screen. A successful limit change bumps round, which restarts
 * the poll at once.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import kotlinx.coroutines.delay

/** The Kitchen page for one business: its header, a status line and the kitchen's orders. */
@Composable
fun KitchenPage(b: Business) {
    // Null until the first read answers; shown as the spinner.
    val kitchen = remember { mutableStateOf<Kitchen.State?>(null) }
    // Set by a no-kitchen answer and cleared only by a good read; while true it hides any kitchen
    // state already held.
    val noCafe = remember { mutableStateOf(false) }
    // The last failure note from the kitchen read.
    val problem = remember { mutableStateOf<String?>(null) }
    // Handed to tap; shown only while problem is null.
    val tapNote = remember { mutableStateOf<String?>(null) }
    // Time of the last good read, given to the header actions along with tick5.
    val readAt = remember { mutableStateOf<Instant?>(null) }
    // Key of the read loop: bumping it cancels the running loop and starts a new one, so a new
    // limit is read at once instead of after up to three seconds.
    val round = remember { mutableStateOf(0) }
    // Counts good reads; it keys the order columns below.
    val stamp = remember { mutableStateOf(0) }
    // The orders with a tap in flight.
    val busy = remember { mutableStateListOf<String>() }
    // Tied to this page's composition; tap gets it along with busy.
    val scope = rememberCoroutineScope()

    // The kitchen read: fetch, publish, wait three seconds, repeat; relaunched when a
    // limit change bumps the round.
    LaunchedEffect(round.value) {
        while (true) {
            // A failure keeps kitchen and noCafe as they were. A no-kitchen answer keeps the old
            // kitchen state but hides it.
            when (val got = Kitchen.read()) {
                is Kitchen.Answer.Got -> {
                    kitchen.value = got.s
                    noCafe.value = false
                    readAt.value = Instant.now()
                    problem.value = null
                    stamp.value++
                }
                Kitchen.Answer.NoCafe -> {
                    noCafe.value = true
                    problem.value = null
                }
                is Kitchen.Answer.Failed -> problem.value = got.why
            }
            // The wait follows failures too, so a failing read is retried every three seconds.
            delay(3000)
        }
    }

    // Opens the Upcoming Orders page straight away when VANTAGE_KITCHEN_ROUTE=upcoming.
    LaunchedEffect(Unit) {
        // Checked once per page entry, since the key never changes.
        if (System.getenv("VANTAGE_KITCHEN_ROUTE") == "upcoming") PageStack.push("Kitchen") { UpcomingOrdersPage(b) }
    }

    val tick5 = rememberTick(5)

    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = (1480 * s).dp).fillMaxWidth().padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        ) {
            PageHeader(b.name, "Kitchen") {
                PageHeaderActions(kitchen, b, stamp, readAt, tick5)
            }

            // A failure note wins over a tap note.
            val line = problem.value ?: tapNote.value
            // Red dot plus text; with no note the row is left out.
            if (line != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Box(Modifier.size(sdp(7f)).background(Look.bad, CircleShape))
                T(line, Look.inter(13f, W.Medium), Look.bad)
            }

            val k = kitchen.value
            // The no-kitchen text wins over held state, and the spinner shows only when nothing
            // has been read and no failure is noted. A failure before the first read therefore
            // shows just the red note.
            if (noCafe.value) {
                PageSentence("This box has no kitchen.")
                T("Ask Brightline to set one up.", Look.inter(14f), Look.ink3)
            } else if (k != null) {
                // The tickets remount after every good read; the limit being typed stays.
                run {
                    // A wait outranks the limit; the limit card shows only when neither is set.
                    // The setLimit lambdas return its result, so the card or load view gets the
                    // error, or null on success.
                    if (k.wait != null) KitchenWait(k.wait)
                    else if (k.kitchenLimit != null) KitchenLoad(k.load, k.kitchenLimit!!, { n -> val e = Kitchen.setLimit(n); if (e == null) round.value++; e })
                    else {
                        KitchenLimitCard { n -> val e = Kitchen.setLimit(n); if (e == null) round.value++; e }
                    }
                    // The tap lambda passes the busy list on, so an order's entry there can mark
                    // its tap as in flight.
                    key(stamp.value) { KitchenColumns(k, busy, { order, next -> tap(busy, scope, tapNote, round, order, next) }) }
                }
            } else if (problem.value == null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(12f))) {
                    Spinner()
                    PageSentence("Reading the kitchen…")
                }
            }
        }
    }
}
