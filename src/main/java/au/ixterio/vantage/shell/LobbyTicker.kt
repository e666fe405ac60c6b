/*
 * Refreshes the shared clock once a minute until its coroutine is cancelled.
 */
package au.ixterio.vantage.shell

import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import kotlinx.coroutines.delay

private suspend fun tickNow(now: MutableState<LocalDateTime>) {
    while (true) {
        // The first refresh lands a full minute after the call starts.
        delay(60_000)
        now.value = LocalDateTime.now()
    }
}
