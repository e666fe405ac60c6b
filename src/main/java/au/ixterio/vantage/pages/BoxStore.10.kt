package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/**
 * Loads a store answer and lays out the page for whichever kind of answer came back.
 * Each retry or refresh bumps the round, which starts a fresh read.
 */
@Composable
private fun <T> StoreLoader(
    b: Business,
    title: String,
    figures: List<String>,
    card: Pair<String, String>,
    load: suspend () -> BoxStore.Answer<T>,
    content: @Composable (T, Int) -> Unit,
) {
    var answer by remember { mutableStateOf<BoxStore.Answer<T>?>(null) }
    var round by remember { mutableStateOf(0) }
    var readAt by remember { mutableStateOf<Long?>(null) }
    var reading by remember { mutableStateOf(false) }

    // Keyed on round, so each bump cancels any read still running and starts a new one. The old
    // answer is not cleared, so it stays on screen while the new read runs.
    LaunchedEffect(round) {
        reading = true
        answer = load()
        // Stamped after load returns, so it marks when the answer arrived.
        readAt = System.currentTimeMillis()
        reading = false
    }

    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .widthIn(max = (1480f * s).dp)
                .fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        ) {
            PageHeader(b.name, title) {
                // The read time and Refresh appear only for a Got answer; the other states offer
                // their own retry.
                if (answer is BoxStore.Answer.Got) {
                    ReadAt(readAt, reading)
                    MiniPill("Refresh", "arrow.clockwise") { round++ }
                }
            }
            when (val a = answer) {
                // Null only before the first answer arrives, because later rounds overwrite answer
                // and never reset it.
                null -> Reading(figures, card)
                BoxStore.Answer.NotConnected -> NotConnected { round++ }
                BoxStore.Answer.NoStoreHere -> NoStoreHere()
                is BoxStore.Answer.Failed -> Failed(a.why, reading) { round++ }
                is BoxStore.Answer.Got -> content(a.value, round)
            }
        }
    }
}
