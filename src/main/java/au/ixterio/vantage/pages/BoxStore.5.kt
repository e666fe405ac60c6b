package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
private fun ReadAt(at: Long?, reading: Boolean) {
    // Re-tick every half-minute so "just now" ages into "N min ago" on its own.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so the loop starts once and stops when ReadAt leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(30_000); now.value = System.currentTimeMillis() } }
    // Minutes round down: 150,000 ms ago shows "Read 2 min ago"; from an hour on, clock time like
    // "Read at 3:07 pm".
    val when_ = when {
        // An active read overrides any timestamp.
        reading -> "Reading now"
        at == null -> ""
        (now.value - at) < 60_000L -> "Read just now"
        (now.value - at) < 60 * 60_000L -> "Read ${(now.value - at) / 60_000} min ago"
        else -> Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)).lowercase()
            .let { "Read at $it" }
    }
    T(when_, Look.inter(12.5f), Look.ink3, maxLines = 1)
}
