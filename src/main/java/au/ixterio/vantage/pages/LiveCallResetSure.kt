package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Clear the hang-up confirmation after four seconds.
suspend fun liveCallResetSure(sure: MutableState<Boolean>) {
    // 4000 ms; this clears sure even if a hang-up already did.
    delay(4000)
    sure.value = false
}
