package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import kotlinx.coroutines.delay

// Keeps the current time in state and refreshes it every [seconds] seconds.
@Composable
fun rememberTick(seconds: Long): Instant {
    val now = remember { mutableStateOf(Instant.now()) }
    // Changing seconds cancels and restarts this loop.
    LaunchedEffect(seconds) {
        // delay takes milliseconds, so seconds 5 waits 5000 ms.
        while (true) { delay(seconds * 1000); now.value = Instant.now() }
    }
    return now.value
}
