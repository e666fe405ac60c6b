package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

@Composable
fun CafeHomePage(b: Business) {
    // Not keyed on round, so a manual refresh keeps the previous answer on screen until the new
    // read reports one; null only before the first answer.
    var answer by remember { mutableStateOf<CafeHome.Answer?>(null) }
    var calls by remember { mutableStateOf<Int?>(null) } // null until the page loads
    var assistant by remember { mutableStateOf<String?>(null) }
    var readAt by remember { mutableStateOf<ZonedDateTime?>(null) }
    // Only ever incremented; each new value restarts the LaunchedEffect below.
    var round by remember { mutableStateOf(0) }
    // Re-read every 20s; a new `round` (manual refresh) restarts the loop,
    // leaving the page cancels it.
    LaunchedEffect(round) {
        while (true) {
            // coroutineScope returns only once the block and any coroutines started in its scope
            // finish, so readAt marks the end of the read.
            coroutineScope {
                CafeHome.refreshCafe(b, { answer = it }, { assistant = it }, { calls = it })
            }
            readAt = ZonedDateTime.now()
            // The 20 s wait starts after each read ends, so reads are the read's own time plus 20
            // s apart.
            delay(20000)
        }
    }

    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) { Column(Modifier.widthIn(max = (1480f * s).dp).fillMaxWidth().padding(horizontal = sdp(52f), vertical = sdp(34f))) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = sdp(40f)),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Locale.ENGLISH keeps day and month names in English whatever the device language,
            // e.g. "Monday 3 March".
            T(
                LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)),
                Look.inter(13.5f, W.Medium), Look.ink3,
            )
            Spacer(Modifier.weight(1f))
            // Refresh shows only with an answer; the failure view has its own Try again that bumps
            // round the same way.
            if (answer is CafeHome.Answer.Got) {
                // Time of the last read.
                readAt?.let { T("Updated ${CafeHome.clock(it)}", Look.inter(12.5f), Look.ink3) }
                BQuiet("Refresh", "arrow.clockwise") { round++ }
            }
        }

        when (val a = answer) {
            null -> T("Reading the café…", Look.inter(36f, W.Bold, -0.9f), Look.ink3,
                Modifier.padding(top = sdp(30f)))
            is CafeHome.Answer.Failed -> Column(
                Modifier.padding(top = sdp(30f)),
                verticalArrangement = Arrangement.spacedBy(sdp(14f)),
            ) {
                T("The café is not answering", Look.inter(28f, W.Bold, -0.6f), Look.ink)
                T(a.why, Look.inter(14f), Look.ink3)
                BPrimary("Try again", "arrow.clockwise") { round++ }
            }
            is CafeHome.Answer.Got -> CafeReady(a.s, calls, assistant)
        }
    } }
}
